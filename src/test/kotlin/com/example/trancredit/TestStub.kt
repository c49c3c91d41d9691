/*
 * Keeps at most one running server in actual and replaces it on every start: the old one is
 * stopped, a new one is seeded from stubs/seed.json, and its base URL is published through the
 * trancredit.scriptBase system property. The app's sheet caches and holiday cache are then emptied
 * so the next screen fetches from the new server. The extension functions drive a Compose rule by
 * visible text, and esperar polls plain code that runs outside Compose.
 */
package com.example.trancredit

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import stubs.AppsScriptStub

/**
 * Starts a fresh stand-in of the Apps Script web apps (stubs/) and points the app at it. The app's
 * caches of the sheets are emptied, since they held another stand-in's data.
 */
object TestStub {
    private var actual: AppsScriptStub? = null

    /**
     * Synchronized so that two concurrent starts cannot both stop the same old server and leave
     * one new server running but unrecorded.
     */
    @Synchronized
    fun start(): AppsScriptStub {
        actual?.stop()
        val stub = AppsScriptStub(File("stubs/seed.json"))
        // The base URL is set before the caches are cleared, so nothing refetched after the
        // clearing can reach the previous server.
        System.setProperty("trancredit.scriptBase", stub.start())
        actual = stub
        PrestamosCache.clear()
        TransferenciasCache.clear()
        AdelantosCache.clear()
        DiasAtrasoCache.clear()
        FeriadosManager.limpiarCacheCompleto()
        return stub
    }
}

/** True when some node shows the text, whole or in part. */
fun ComposeTestRule.hayTexto(texto: String) = onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()

/** Waits up to 10 s for a text that an answer of the stand-in brings to the screen. */
fun ComposeTestRule.esperarTexto(texto: String) = waitUntil(10_000) { hayTexto(texto) }

/** Logs in through the login screen. */
fun ComposeTestRule.ingresar(email: String, clave: String) {
    // Fields are found by their label text, and onNodeWithText fails when a label matches no node
    // or more than one.
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Clave").performTextInput(clave)
    onNodeWithText("Ingresar").performClick()
}

/** Waits, up to ms, for work that an object runs in its own loop or thread. */
fun esperar(ms: Long = 15000, condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + ms
    // Polls every 20 ms and returns quietly when time runs out, so the caller must test the
    // condition again to make the test fail.
    while (!condicion() && System.currentTimeMillis() < limite) Thread.sleep(20)
}
