/*
 * Writes hex data to a tag as a reader callable: checks the data, applies the access password and
 * antenna, then writes 16-bit words to the bank at the word address.
 */
package com.mitazo.mubr01.demo.rfid

import com.norrilin.Functional
import com.norrilin.ParamNames
import com.norrilin.Reader

internal class WriteMemoryAction(
    private val dataHex: String,
    private val controller: RfidController,
    private val accessPwdHex: String,
    private val epcFilterHex: String?,
    private val bank: MemBank,
    private val wordAddress: Int,
) : (Reader) -> Unit {
    override fun invoke(r: Reader) {
        // Four hex chars make one word, so "00AB12CD" gives two words; empty or uneven input
        // throws before any reader setting changes.
        require(dataHex.length % 4 == 0 && dataHex.isNotEmpty()) {
            "Data must be whole 16-bit words (multiple of 4 hex chars)."
        }
        with(controller) { r.applyAccessPassword(accessPwdHex) }
        r.paramSet(ParamNames.Reader_Tagop_Antenna, 1)
        val words: ShortArray = Functional.hexstr_Short16s(dataHex)
        r.WriteTagMemWords(controller.buildFilter(epcFilterHex), with(controller) { bank.toSdk() }, wordAddress, words)
    }
}
