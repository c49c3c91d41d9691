package com.example.trancredit

/**
 * Enums for button configuration
 */
enum class ButtonSize { Small, Medium, Large }
