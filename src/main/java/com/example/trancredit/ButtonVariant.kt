/*
 * Lists the style variants available for configuring a button.
 */
package com.example.trancredit

enum class ButtonVariant { Primary, Secondary, Outlined }
