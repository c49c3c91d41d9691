/*
 * Opens a WhatsApp chat by launching a wa.me link with the phone's digits and a greeting in the
 * text parameter. If the activity cannot start, it logs the error and shows a short toast.
 */
package com.example.trancredit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

/**
 * Abre un chat de WhatsApp con el teléfono dado (solo sus dígitos) y un saludo con el nombre.
 */
fun abrirWhatsApp(context: Context, telefono: String, nombre: String) {
    // Drops every non-digit, so "+54 (11) 555-1234" becomes "54115551234".
    val numero = telefono.filter { it.isDigit() }
    val mensaje = Uri.encode("Hola $nombre")
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$numero?text=$mensaje"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        Log.e("WhatsApp", "No se pudo abrir WhatsApp: ${e.message}")
        Toast.makeText(context, "No se pudo abrir WhatsApp", Toast.LENGTH_SHORT).show()
    }
}
