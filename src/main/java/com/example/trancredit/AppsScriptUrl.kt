package com.example.trancredit

/**
 * Where the Apps Script requests go. The system property "trancredit.scriptBase" (for example
 * http://127.0.0.1:8080) takes the place of the Google host, so that the start command and the
 * tests reach the stand-in in stubs/; unset, every address stays as written.
 */
fun appsScriptUrl(url: String): String =
    System.getProperty("trancredit.scriptBase")?.let { url.replace("https://script.google.com", it) } ?: url

// The web apps that the helpers of this package call: data, and users.
val SCRIPT_URL get() = appsScriptUrl("https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec")
val USERS_SCRIPT_URL get() = appsScriptUrl("https://script.google.com/macros/s/YOUR_USERS_SCRIPT_ID/exec")
