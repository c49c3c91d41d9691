package com.example.trancredit

import androidx.compose.ui.unit.dp

/**
 * Sistema de espaciado unificado
 * Proporciona valores consistentes para padding, margin y gap
 * Basado en una escala de 4dp para mantener armonía visual
 */
object Spacing {
    /** Extra small: 4dp - Para espacios muy pequeños */
    val xs = 4.dp
    
    /** Small: 8dp - Para espacios pequeños entre elementos relacionados */
    val sm = 8.dp
    
    /** Medium: 16dp - Espaciado estándar entre elementos */
    val md = 16.dp
    
    /** Large: 24dp - Para separar secciones */
    val lg = 24.dp
    
    /** Extra large: 32dp - Para espacios entre componentes */
    val xl = 32.dp
    
    /** Extra extra large: 48dp - Para separaciones grandes */
    val xxl = 48.dp
}
