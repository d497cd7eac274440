/*
 * Builds MainActivity through its whole lifecycle and lets its posted work run. It then draws the
 * window's decor view into an ARGB_8888 bitmap of the view's own size. The @Config qualifiers fix
 * a 360 by 760 dp xhdpi screen, so each run lays out alike. texts walks the same view tree depth
 * first, so labels print in layout order.
 */
package com.mitazo.mubr01.demo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mitazo.mubr01.demo.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app in Robolectric, draws its screen into a PNG and prints the PNG's path and the screen's texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Posted work runs only when the main looper is idled, so this must happen before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $png")
        texts(root).forEach { println("  $it") }
    }

    private fun texts(v: View): List<String> = when {
        // isShown is false when this view or any ancestor is not visible, so a hidden group
        // contributes none of its texts.
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
