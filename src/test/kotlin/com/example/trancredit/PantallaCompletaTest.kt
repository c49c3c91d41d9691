/*
 * Launches the full-screen image activity with an image URL extra, then checks that the image node
 * and a close control exist and that closing finishes the activity. An empty compose rule is used
 * because ActivityScenario starts the activity with a custom intent, not the rule.
 */
package com.example.trancredit

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PantallaCompletaTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheImageAndFinishesOnClose() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), PantallaCompletaActivity::class.java)
            .putExtra("imagen_url", "http://127.0.0.1:9/foto.jpg")
        ActivityScenario.launch<PantallaCompletaActivity>(intent).use { scenario ->
            lateinit var activity: PantallaCompletaActivity
            scenario.onActivity { activity = it }
            compose.onNodeWithContentDescription("Imagen en pantalla completa").assertExists()
            compose.onNodeWithContentDescription("Cerrar").performClick()
            // isFinishing is read straight after the click, so the close handler must call finish
            // before the click returns.
            assertTrue(activity.isFinishing)
        }
    }
}
