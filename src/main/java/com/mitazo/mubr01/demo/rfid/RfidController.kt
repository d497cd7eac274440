package com.mitazo.mubr01.demo.rfid

import android.content.Context
import android.util.Log

import com.miderix.api.cls.Comm_Bluetooth
import com.norrilin.DataListener
import com.norrilin.Functional
import com.norrilin.Gen2
import com.norrilin.ParamNames
import com.norrilin.Reader
import com.norrilin.ReaderException
import com.norrilin.ReaderType
import com.norrilin.SimpleReadPlan
import com.norrilin.TagProtocol

import java.util.concurrent.Executors

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.callbackFlow

typealias RegionCode = com.norrilin.Region.RegionE

/**
 * The RFID side of the app: BLE scan and connect, inventory and tag operations on the MUBR01.
 *
 * **Threading.** All SDK work is funneled onto one dedicated [sdkExecutor] thread; the public
 * suspend functions switch to it via [withContext], and the passive inventory Flow runs there too.
 *
 * **Failure.** One-shot operations return [Result] instead of throwing.
 */
class RfidController(context: Context) {

    // Application context, so no Activity is retained.
    private val appContext = context.applicationContext

    /**
     * Every SDK call runs on this one thread, so calls are serialized and comm and reader are
     * written only here.
     */
    private val sdkExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "mubr01-sdk") }
    private val sdk = sdkExecutor.asCoroutineDispatcher()

    private var comm: Comm_Bluetooth? = null
    private var reader: Reader? = null

    /**
     * Volatile because these flags are cleared from caller threads and read on the SDK thread.
     */
    @Volatile private var scanning = false
    @Volatile private var inventoryActive = false

    /**
     * Volatile because inventory() reads it on the caller's thread while setMode writes it on the
     * SDK thread.
     */
    @Volatile
    var mode: ReaderMode = ReaderMode.PASSIVE
        private set

    // ---- Link state --------------------------------------------------------------------------

    fun isConnected(): Boolean =
        comm?.ConnectState() == Comm_Bluetooth.CONNECTED && reader != null

    /**
     * True if the link is gone: there is no reader, or the SDK reports the connection as
     * disconnected.
     */
    fun linkLost(): Boolean =
        reader == null || comm?.ConnectState() == Comm_Bluetooth.DISCONNECTED

    // ---- Scan & connect ----------------------------------------------------------------------

    /** Scans for BLE devices, invoking [onDevice] for each one heard (may repeat). Runs until [stopScan]. */
    suspend fun startScan(onDevice: (BleDevice) -> Unit) = withContext(sdk) {
        val c = ensureComm()
        scanning = true
        // The callback checks scanning so that devices reported after stopScan or connect are not
        // passed on.
        c.StartSearch(Comm_Bluetooth.SearchOption.BLE.value()) { dev ->
            if (scanning) onDevice(
                BleDevice(
                    name = dev.getName() ?: "(unknown)",
                    address = dev.getAddress(),
                    rssi = dev.RssiValue()
                )
            )
        }
    }

    suspend fun stopScan(): Unit = withContext(sdk) {
        scanning = false
        runCatching { comm?.StopSearch() }
    }

    /** Connects to the MUBR01 at [address]. */
    suspend fun connect(address: String): Result<Unit> = withContext(sdk) {
        runCatching {
            // Cleared before StopSearch, so any device callback that still arrives is dropped by
            // the scanning check in startScan.
            scanning = false
            val c = ensureComm()
            // StopSearch may fail when no scan is running. That failure is ignored so the connect
            // can go ahead.
            runCatching { c.StopSearch() }
            val rc = c.Connect(address, BLUETYPE_BLE)
            if (rc != 0) error("Connect failed (code $rc). Is the reader powered on and in range?")
            // A null result from FindServices means discovery failed, and the connect is aborted.
            if (c.FindServices(6000) == null) error("GATT service discovery failed")
            if (!c.SetServiceUUIDs(SERVICE_UUID, WRITE_UUID, READ_UUID)) {
                error("Could not bind MUBR01 service/characteristic UUIDs")
            }
            // Apply the remembered mode before binding the reader.
            c.Comm_SetParam(ParamNames.Communication_mode, mode.sdkValue)
            c.SetFrameParams(20, 100)
            val r = Reader.Create(ReaderType.AntTypeE.ONE_ANT, c)
            r.paramSet(ParamNames.Reader_Read_Plan, SimpleReadPlan(intArrayOf(1)))
            // The reader is stored only after every step above succeeds, so a failure at any step
            // leaves isConnected() unchanged by this call.
            reader = r
        }.onFailure { runCatching { comm?.DisConnect() } }
    }

    suspend fun disconnect(): Unit = withContext(sdk) {
        // Cleared first, so a passive loop exits after its current Read instead of starting
        // another round on a reader being torn down.
        inventoryActive = false
        runCatching {
            try { reader?.DisConnect() } finally { reader = null; comm?.DisConnect() }
        }.onFailure { Log.w(TAG, "disconnect", it) }
    }

    // ---- Inventory ---------------------------------------------------------------------------

    /**
     * Continuous tag inventory. Emits a [TagRead] for every tag seen, dedup left to the caller.
     * Cancel the collecting scope, or (in passive mode) call [requestStopInventory], to stop.
     *
     * Two delivery strategies, chosen by [mode]:
     * - PASSIVE (the default): loop `Read(roundMs)` on [sdkExecutor], emitting each round's batch.
     * - ACTIVE: one continuous reading session whose listener pushes tags as they're seen.
     */
    fun inventory(roundMs: Int): Flow<TagRead> =
        if (mode == ReaderMode.ACTIVE) activeInventory() else passiveInventory(roundMs)

    private fun passiveInventory(roundMs: Int): Flow<TagRead> = flow {
        // Unlike the one-shot ops, a missing reader throws into the collector here instead of
        // returning a Result.
        val r = reader ?: error("Not connected")
        inventoryActive = true
        try {
            // The loop ends on requestStopInventory, disconnect, shutdown or coroutine
            // cancellation, each checked once per round.
            while (inventoryActive && currentCoroutineContext().isActive) {
                val tags = try {
                    r.Read(roundMs)
                } catch (e: ReaderException) {
                    Log.w(TAG, "inventory read: ${e.errText()}")
                    // A failed round is logged and skipped. The loop keeps going rather than
                    // ending the Flow.
                    null
                }
                tags?.forEach { t ->
                    if (t != null) emit(TagRead(t.EPCHexstr(), t.RSSI(), t.ReadCount(), t.Antenna(), t.Frequency()))
                }
                yield() // honour cancellation between rounds
            }
        } finally {
            // Runs on cancellation or exception too, so the flag never stays set after the Flow
            // ends.
            inventoryActive = false
        }
    }.flowOn(sdk)

    private fun activeInventory(): Flow<TagRead> = callbackFlow {
        val r = reader ?: error("Not connected")
        // trySend does not suspend on the SDK's listener thread. If the channel buffer is full,
        // that tag is dropped.
        val listener = DataListener { tags ->
            tags?.forEach { t ->
                if (t != null) trySend(TagRead(t.EPCHexstr(), t.RSSI(), t.ReadCount(), t.Antenna(), t.Frequency()))
            }
        }
        // Start the continuous session on the SDK thread, then just hold the channel open until the
        // collector cancels (which closes the channel and runs the cleanup below).
        withContext(sdk) {
            // An AsyncStartReading failure (a nonzero code) is only logged. The Flow then stays open
            // and emits nothing until the collector cancels.
            r.addDataListener(listener)
            val rc = r.AsyncStartReading(0)
            if (rc != 0) Log.w(TAG, "AsyncStartReading: code $rc")
        }
        awaitClose {
            // Teardown is queued on the SDK thread so it doesn't block cancellation.
            sdkExecutor.execute {
                runCatching { r.AsyncStopReading() }.onFailure { Log.w(TAG, "AsyncStopReading: ${it.errText()}") }
                // The listener is removed only after AsyncStopReading has been attempted.
                runCatching { r.removeDataListener(listener) }
            }
        }
    }

    /**
     * Only the passive loop reads this flag. Active inventory stops only when its collector
     * cancels.
     */
    fun requestStopInventory() { inventoryActive = false }

    // ---- Reader mode (passive ↔ active) ------------------------------------------------------

    suspend fun setMode(newMode: ReaderMode): Result<Unit> = withContext(sdk) {
        runCatching<Unit> {
            // The mode is stored even when disconnected; connect applies it later. If
            // Comm_SetParam throws, the new mode is kept anyway and the Result is a failure.
            mode = newMode
            comm?.let {
                if (it.ConnectState() == Comm_Bluetooth.CONNECTED) {
                    it.Comm_SetParam(ParamNames.Communication_mode, newMode.sdkValue)
                }
            }
        }
    }

    // ---- Power -------------------------------------------------------------------------------

    suspend fun getPower(): Result<PowerInfo> = onReader { r ->
        val (rc, wc) = r.GetPowerRange()
        @Suppress("UNCHECKED_CAST")
        val list = r.paramGet(ParamNames.Reader_Radio_PortPowerList) as Array<Gen2.ReaderPortPower>
        // Only the first port's values are reported, centi-dBm to dBm. An empty list gives 0 for
        // both. The bounds are the range both powers share.
        PowerInfo(
            readDbm = (list.firstOrNull()?.getReadPower() ?: 0) / 100,
            writeDbm = (list.firstOrNull()?.getWritePower() ?: 0) / 100,
            minDbm = maxOf(rc.min, wc.min),
            maxDbm = minOf(rc.max, wc.max),
        )
    }

    /**
     * The same value goes to every port. Read power is applied before write power, so if the
     * second call fails the first stays applied.
     */
    suspend fun setPower(readDbm: Int, writeDbm: Int): Result<Unit> = onReader { r ->
        r.paramSet(ParamNames.Reader_Radio_PortReadPowerList, r.uniformPortPower(readDbm))
        r.paramSet(ParamNames.Reader_Radio_PortWritePowerList, r.uniformPortPower(writeDbm))
    }

    // ---- Region ------------------------------------------------------------------------------

    suspend fun getRegion(): Result<Pair<String, List<String>>> = onReader { r ->
        val current = r.paramGet(ParamNames.Reader_Region_Id) as RegionCode
        val supported = r.paramGet(ParamNames.Reader_Region_SupportedRegions) as Array<RegionCode>
        current.name to supported.map { it.name }
    }

    /**
     * Names match case-insensitively. An unknown name fails before the reader is touched.
     */
    suspend fun setRegion(regionName: String): Result<Unit> = onReader { r ->
        val code = RegionCode.entries.firstOrNull { it.name.equals(regionName, ignoreCase = true) }
            ?: error("Unsupported region: $regionName")
        r.paramSet(ParamNames.Reader_Region_Id, code)
    }

    // ---- Gen2 link ---------------------------------------------------------------------------

    suspend fun getGen2(): Result<Gen2Settings> = onReader { r ->
        Gen2Settings(
            session = "Session" + (r.paramGet(ParamNames.Reader_Gen2_Session) as Gen2.Session).ordinal,
            target = (r.paramGet(ParamNames.Reader_Gen2_Target) as Gen2.Target).name,
            qMode = if (r.paramGet(ParamNames.Reader_Gen2_Q) is Gen2.DynamicQ) "Dynamic" else "Static",
            staticQ = runCatching { (r.paramGet(ParamNames.Reader_Gen2_FixedQ) as Gen2.FixedQ).getQValue() }.getOrDefault(0),
        )
    }

    suspend fun setGen2(s: Gen2Settings): Result<Unit> = onReader { r ->
        r.paramSet(ParamNames.Reader_Gen2_Session, Gen2.Session.valueOf("S" + s.session.removePrefix("Session")))
        r.paramSet(ParamNames.Reader_Gen2_Target, Gen2.Target.valueOf(s.target))
        r.paramSet(ParamNames.Reader_Gen2_Q, if (s.qMode == "Static") Gen2.FixedQ(s.staticQ) else Gen2.DynamicQ())
        // Always written, whatever Q mode s.qMode selects.
        r.paramSet(ParamNames.Reader_Gen2_FixedQ, Gen2.FixedQ(s.staticQ))
    }

    // ---- Tag memory --------------------------------------------------------------------------
    //
    // The Gen2 access password defaults to all-zeros; the given password is pushed to the reader's
    // AccessPassword param immediately before each op, so it never carries over from an earlier op.

    /**
     * Point the Reader's Gen2 access password at [accessPwdHex] for the op that follows. Resets to
     * the all-zeros default whenever no 8-digit password is supplied. Returns the password applied.
     */
    internal fun Reader.applyAccessPassword(accessPwdHex: String): String {
        // Any length other than 8, for example "1234", falls back to the default instead of being
        // rejected. The characters are not checked as hex here.
        val p = if (accessPwdHex.length == 8) accessPwdHex else "00000000"
        paramSet(ParamNames.Reader_Gen2_AccessPassword, Gen2.Gen2Password(p))
        return p
    }

    /**
     * Read [wordCount] words from [bank] starting at word [wordAddress], optionally against the tag
     * whose EPC begins with [epcFilterHex]. Returns hex.
     */
    suspend fun readMemory(
        bank: MemBank,
        wordAddress: Int,
        wordCount: Int,
        epcFilterHex: String?,
        accessPwdHex: String,
    ): Result<String> = onReader { r ->
        r.applyAccessPassword(accessPwdHex)
        // Port 1 matches the single-antenna read plan set in connect.
        r.paramSet(ParamNames.Reader_Tagop_Antenna, 1) // index of the single connected antenna port
        // Each returned word becomes 4 hex chars, so wordCount 2 yields an 8-char string.
        val words = r.ReadTagMemWords(buildFilter(epcFilterHex), bank.toSdk(), wordAddress, wordCount)
        Functional.shorts_HexStr(words)
    }

    /**
     * Write [dataHex] (a hex string) to [bank] starting at word [wordAddress], optionally against the
     * tag whose EPC begins with [epcFilterHex].
     */
    suspend fun writeMemory(
        bank: MemBank,
        wordAddress: Int,
        dataHex: String,
        epcFilterHex: String?,
        accessPwdHex: String,
    ): Result<Unit> = onReader { r ->
        require(dataHex.isNotEmpty() && dataHex.length % 4 == 0) {
            "Data must be a non-empty hex string whose length is a multiple of 4 (one word = 4 hex chars)"
        }
        // Validation runs before any reader access. For example, "ABCD1234" is 8 chars, which is 2
        // words.
        WriteMemoryAction(dataHex, this, accessPwdHex, epcFilterHex, bank, wordAddress)(r)
    }

    /** Lock, unlock or permalock one [region] of the tag whose EPC begins with [epcFilterHex]. */
    suspend fun lock(region: LockRegion, op: LockOp, accessPwdHex: String, epcFilterHex: String?): Result<Unit> =
        onReader { r ->
            r.applyAccessPassword(accessPwdHex)
            r.paramSet(ParamNames.Reader_Tagop_Antenna, 1)
            r.LockTag(buildFilter(epcFilterHex), Gen2.Gen2LockAction(lockConstant(region, op)))
        }

    /** Kill the tag whose EPC begins with [epcFilterHex]. **Irreversible.** */
    suspend fun kill(killPwdHex: String, epcFilterHex: String?): Result<Unit> = onReader { r ->
        // The kill password goes through applyAccessPassword and to KillTag, so the same
        // 8-character rule applies.
        val p = r.applyAccessPassword(killPwdHex)
        r.KillTag(buildFilter(epcFilterHex), p.toLong(16).toInt())
    }

    // ---- Info & settings ---------------------------------------------------------------------

    suspend fun getInfo(): Result<ReaderInfo> = onReader { r ->
        val softwareVersion = runCatching { r.paramGet(ParamNames.Reader_Version_Software) as String }.getOrDefault("—")
        val hardwareVersion = runCatching { r.paramGet(ParamNames.Reader_Version_Hardware) as String }.getOrDefault("—")
        // Each field is fetched on its own. A failure yields a "—" placeholder or null instead of
        // failing the whole call.
        val hardware = runCatching { r.HardWare() }.getOrNull()
        val temperatureC = runCatching { r.paramGet(ParamNames.Reader_Radio_Temperature) as Int }.getOrNull()
        val protocols = runCatching {
            (r.paramGet(ParamNames.Reader_Version_SupportedProtocols) as Array<TagProtocol>)
                .joinToString { protocolLabel(it) }
        }.getOrDefault("—")
        ReaderInfo(
            softwareVersion,
            hardwareVersion,
            hardware?.module?.toString() ?: "—",
            hardware?.board?.toString() ?: "—",
            temperatureC,
            protocols,
        )
    }

    suspend fun getDeviceName(): Result<String> = onReader { r ->
        r.paramGet(ParamNames.Reader_DeviceName) as String
    }

    suspend fun setDeviceName(name: String): Result<Unit> = onReader { r ->
        r.paramSet(ParamNames.Reader_DeviceName, name)
    }

    /**
     * Persist the current radio/region/Gen2 settings into the module's "permanent" slot, so they
     * survive a power cycle. Each value is read from the live param and written back to the
     * matching `*_Perma_*` param.
     *
     * Best-effort per group: a group that fails is skipped rather than failing the whole save.
     */
    suspend fun saveSettingsPermanent(): Result<Unit> = onReader { r ->
        runCatching {
            // Each group has its own runCatching, so the overall Result fails only when there is
            // no reader. Within the Gen2 group, a failed Session skips Target and Q.
            r.paramSet(ParamNames.Reader_Perma_Region_Id, r.paramGet(ParamNames.Reader_Region_Id))
        }
        runCatching {
            r.paramSet(ParamNames.Reader_Perma_Radio_PortPowerList, r.paramGet(ParamNames.Reader_Radio_PortPowerList))
        }
        runCatching {
            r.paramSet(ParamNames.Reader_Perma_Gen2_Session, r.paramGet(ParamNames.Reader_Gen2_Session))
            r.paramSet(ParamNames.Reader_Perma_Gen2_Target, r.paramGet(ParamNames.Reader_Gen2_Target))
            r.paramSet(ParamNames.Reader_Perma_Gen2_Q, r.paramGet(ParamNames.Reader_Gen2_Q))
        }
    }

    // ---- Teardown ----------------------------------------------------------------------------

    /** Best-effort release of the link and the SDK thread. Call when the app is going away. */
    fun shutdown() {
        // The flags are cleared at once. The disconnect is queued behind any SDK work already on
        // the thread.
        inventoryActive = false
        scanning = false
        runCatching {
            sdkExecutor.execute {
                runCatching { reader?.DisConnect() }
                runCatching { comm?.DisConnect() }
                reader = null
            }
            // Queued tasks still run, but later submissions are rejected. runCatching absorbs the
            // rejection if shutdown is called twice.
            sdkExecutor.shutdown()
        }
    }

    // ---- Internals ---------------------------------------------------------------------------

    private fun ensureComm(): Comm_Bluetooth = comm ?: Comm_Bluetooth(appContext).also { comm = it }

    /** Run an SDK op on [sdkExecutor], returning a failed [Result] instead of throwing. */
    private suspend fun <T> onReader(block: (Reader) -> T): Result<T> = withContext(sdk) {
        // A null reader becomes a "Not connected" failure rather than an exception.
        runCatching { block(reader ?: error("Not connected")) }
            .onFailure { Log.w(TAG, "reader op: ${it.errText()}") }
    }

    /**
     * For ReaderException the SDK's own message is preferred over the JVM message.
     */
    private fun Throwable.errText(): String =
        if (this is ReaderException) GetMessage() ?: message ?: "ReaderException"
        else message ?: javaClass.simpleName

    private fun protocolLabel(p: TagProtocol): String =
        if (p == TagProtocol.ISO180006B) "ISO18000-6B" else p.name

    /** Build the SDK tag filter that matches an EPC prefix, or null when none is given. */
    internal fun buildFilter(epcHex: String?): Gen2.Gen2TagFilter? {
        // A null, empty or whitespace-only prefix yields a null filter.
        val hex = epcHex?.trim().orEmpty()
        if (hex.isEmpty()) return null
        val epcBytes = Functional.hexstr_Bytes(hex)
        // Bit offset 0x20 skips the CRC and PC words at the start of the Gen2 EPC bank, so the
        // mask is compared from the first EPC bit. Its length is in bits: "E200" gives 4 × 4 = 16
        // bits.
        return Gen2.Gen2TagFilter(Gen2.MemBankE.EPC, 0x20, epcBytes, hex.length * 4)
    }

    /**
     * The when is exhaustive, so adding a MemBank value fails to compile until it is mapped here.
     */
    internal fun MemBank.toSdk(): Gen2.MemBankE = when (this) {
        MemBank.RESERVED -> Gen2.MemBankE.RESERVED
        MemBank.EPC -> Gen2.MemBankE.EPC
        MemBank.TID -> Gen2.MemBankE.TID
        MemBank.USER -> Gen2.MemBankE.USER
    }

    /** Map a (region, action) selection to the SDK's per-region lock action. */
    private fun lockConstant(region: LockRegion, op: LockOp): Gen2.Gen2LockAction = when (region) {
        LockRegion.EPC -> when (op) {
            LockOp.LOCK -> Gen2.Gen2LockAction.EPC_LOCK
            LockOp.UNLOCK -> Gen2.Gen2LockAction.EPC_UNLOCK
            LockOp.PERMALOCK -> Gen2.Gen2LockAction.EPC_PERMALOCK
        }
        LockRegion.TID -> when (op) {
            LockOp.LOCK -> Gen2.Gen2LockAction.TID_LOCK
            LockOp.UNLOCK -> Gen2.Gen2LockAction.TID_UNLOCK
            LockOp.PERMALOCK -> Gen2.Gen2LockAction.TID_PERMALOCK
        }
        LockRegion.USER -> when (op) {
            LockOp.LOCK -> Gen2.Gen2LockAction.USER_LOCK
            LockOp.UNLOCK -> Gen2.Gen2LockAction.USER_UNLOCK
            LockOp.PERMALOCK -> Gen2.Gen2LockAction.USER_PERMALOCK
        }
        LockRegion.ACCESS_PWD -> when (op) {
            LockOp.LOCK -> Gen2.Gen2LockAction.ACCESS_LOCK
            LockOp.UNLOCK -> Gen2.Gen2LockAction.ACCESS_UNLOCK
            LockOp.PERMALOCK -> Gen2.Gen2LockAction.ACCESS_PERMALOCK
        }
        LockRegion.KILL_PWD -> when (op) {
            LockOp.LOCK -> Gen2.Gen2LockAction.KILL_LOCK
            LockOp.UNLOCK -> Gen2.Gen2LockAction.KILL_UNLOCK
            LockOp.PERMALOCK -> Gen2.Gen2LockAction.KILL_PERMALOCK
        }
    }

    companion object {
        private const val TAG = "RfidController"
        private const val BLUETYPE_BLE = 4

        // GATT serial service and characteristic UUIDs of the MUBR01.
        const val SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb"
        /**
         * The write and read UUIDs name the same characteristic.
         */
        const val WRITE_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb"
        const val READ_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb"
    }
}
