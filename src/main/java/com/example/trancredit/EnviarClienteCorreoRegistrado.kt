package com.example.trancredit

/**
 * Función auxiliar para notificar que un cliente ya está registrado por correo
 * @param onResult Callback con el resultado
 */
internal fun notificarCorreoRegistrado(onResult: (Boolean, String) -> Unit) {
    // Always reports false with a fixed message; nothing is checked or sent here.
    onResult(false, "⚠️ Este correo ya se encuentra registrado en el sistema. Si olvidó su clave, contáctese con su representante de zona para que le brinde su clave.")
}
