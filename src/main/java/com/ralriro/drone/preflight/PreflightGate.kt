/*
 * Pairs a start decision with two separate lists of message strings.
 */
package com.ralriro.drone.preflight

data class PreflightGate(
    val canStart: Boolean,
    val reasons: List<String>,
    val warnings: List<String>
)
