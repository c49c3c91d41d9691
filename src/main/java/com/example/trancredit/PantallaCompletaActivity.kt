/*
 * Shows one image full screen: onCreate reads the "imagen_url" extra from the launching intent and
 * passes it to PantallaCompletaScreen, whose close callback finishes this activity.
 */
package com.example.trancredit

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class PantallaCompletaActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to an empty string, so the screen always gets a non-null URL.
        val imagenUrl = intent.getStringExtra("imagen_url") ?: ""
        setContent {
            PantallaCompletaScreen(
                imagenUrl = imagenUrl,
                onClose = { finish() }
            )
        }
    }
}
