package com.example.trancredit

/**
 * Tamaños de espaciado
 */
enum class SpacingSize {
    /**
     * Declared smallest to largest, so ordinal order follows size.
     */
    XSmall,
    Small,
    Medium,
    Large,
    XLarge,
    XXLarge
}
