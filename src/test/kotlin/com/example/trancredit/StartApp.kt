package com.example.trancredit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README: the host's part, and no more. It starts the Apps Script
 * stand-in (stubs/), launches the activity named by -Dactivity (MainActivity by default) under
 * Robolectric, lets the first screen settle, prints the texts on the screen and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        TestStub.start()
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName("com.example.trancredit." + System.getProperty("activity", "MainActivity")) as Class<Activity>
        ActivityScenario.launch(activityClass).use { scenario ->
            compose.waitForIdle()
            Thread.sleep(1000)
            compose.waitForIdle()
            compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE).lines()
                .filter { "Text = " in it || "EditableText = " in it }
                .forEach { println(it.trim()) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView.rootView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: target/screenshot.png")
            }
        }
    }
}
