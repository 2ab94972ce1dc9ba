package com.ralriro.drone.preflight

/**
 * The operator-visible representation of one live health warning — a plain value type.
 */
data class HealthWarning(
    val code: String,
    val title: String,
    val description: String,
    val level: HealthLevel,
)
