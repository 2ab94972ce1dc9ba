/*
 * Pairs an identified, labelled component with its current state and a detail string.
 */
package com.ralriro.drone.preflight

data class Subsystem(
    val id: String,
    val label: String,
    val state: SubsystemState,
    val detail: String
)
