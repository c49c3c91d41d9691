package com.example.trancredit

/**
 * Función auxiliar para notificar que un cliente ya está registrado por correo o CUIL
 * @param onResult Callback con el resultado
 */
internal fun notificarCorreoOCuilRegistrado(onResult: (Boolean, String) -> Unit) {
    // Same false result as the email-only case, with a message covering email or CUIL.
    onResult(false, "⚠️ Este correo o CUIL ya se encuentra registrado en el sistema. Si olvidó su clave, contáctese con su representante de zona para que le brinde su clave.")
}
