/*
 * Describes one check result; the fix action id defaults to null when omitted.
 */
package com.ralriro.drone.preflight

data class PreflightItem(
    val id: String,
    val group: CheckGroup,
    val label: String,
    val severity: CheckSeverity,
    val detail: String,
    val fixActionId: String? = null
)
