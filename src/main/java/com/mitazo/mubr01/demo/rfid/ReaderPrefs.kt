/*
 * Stores one address and name pair in a private preferences file. Each getter returns null until
 * `save` has run.
 */
package com.mitazo.mubr01.demo.rfid

import android.content.Context

// Last-connected reader, kept in shared preferences.
object ReaderPrefs {
    private const val PREFS = "mubr01_prefs"
    private const val KEY_ADDR = "last_addr"
    private const val KEY_NAME = "last_name"

    /**
     * Writes both keys in one edit, and `apply` commits to disk asynchronously.
     */
    fun save(context: Context, address: String, name: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ADDR, address).putString(KEY_NAME, name).apply()
    }

    fun address(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ADDR, null)

    fun name(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, null)
}
