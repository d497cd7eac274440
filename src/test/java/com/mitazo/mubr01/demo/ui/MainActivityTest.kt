/*
 * Starts MainActivity with no reader set up and checks the disconnected bar and button text. It
 * then selects each of the four tabs and checks that its page is shown.
 */
package com.mitazo.mubr01.demo.ui

import android.os.Looper
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.mitazo.mubr01.demo.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsDisconnectedAndEachTabOpensItsPage() {
        // Built directly, without startWithReaderInRange, so no reader is reset, no permissions
        // are granted and nothing is connected.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        assertEquals("Disconnected", a.findViewById<TextView>(R.id.txtConn).text.toString())
        assertEquals("Scan & connect", a.findViewById<TextView>(R.id.btnConnect).text.toString())

        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertEquals(listOf("Inventory", "Tag ops", "Settings", "Info"), titles)
        val pages = listOf(InventoryFragment::class, TagOpsFragment::class, SettingsFragment::class, InfoFragment::class)
        pages.forEachIndexed { i, page ->
            tabs.getTabAt(i)!!.select()
            looper.idleFor(Duration.ofSeconds(1))
            val f = a.supportFragmentManager.findFragmentByTag("f$i")
            // isResumed and isShown together require the selected page to be the visible, active
            // fragment, not merely created.
            assertTrue(titles[i], page.isInstance(f) && f!!.isResumed && f.view!!.isShown)
        }
    }
}
