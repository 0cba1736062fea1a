/*
 * Starts the app from its launcher intent under Robolectric and waits until boot shows a dialog or
 * finishes. It then prints the visible texts of the screen and of any showing dialog, and renders
 * both into a 720 by 1280 PNG under target. The dialog is drawn over a dimmed screen, centred at
 * its own measured size.
 */
package com.pelmelio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelmelio.ui.BootActivity
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here (README: mvn -q test -Dtest=AppStart): the panel
 * stand-in serves the control file, BootActivity starts as the launcher starts it, and once the
 * requests are done the texts of the screen and its dialog are printed and the screen saved as a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        val activity = launch(BootActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        // Boot ends either by showing a dialog or by finishing the activity; the wait fails after
        // the shared timeout.
        waitUntil("boot to settle") { dialog()?.isShowing == true || activity.isFinishing }
        println("== screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val dialog = dialog()?.takeIf { it.isShowing }
        if (dialog != null) {
            println("== dialog")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draw(activity.window.decorView, canvas, 720, 1280)
        dialog?.window?.decorView?.let {
            // Half-opaque black over the whole screen, as behind a shown dialog.
            canvas.drawARGB(0x80, 0, 0, 0)
            canvas.save()
            // AT_MOST lets the dialog take its natural size, up to the screen's size.
            it.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
            // A 600 by 400 dialog, for example, is shifted by 60 across and 440 down.
            canvas.translate((720f - it.measuredWidth) / 2, (1280f - it.measuredHeight) / 2)
            draw(it, canvas, it.measuredWidth, it.measuredHeight)
            canvas.restore()
        }
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved ${file.absolutePath}")
    }

    private fun draw(view: View, canvas: Canvas, width: Int, height: Int) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        view.draw(canvas)
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view's whole branch is skipped. Only non-empty texts are kept, in child order.
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
