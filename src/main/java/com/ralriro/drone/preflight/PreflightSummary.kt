/*
 * Bundles link status, a health state and readings whose nullable fields may stay unset.
 */
package com.ralriro.drone.preflight

data class PreflightSummary(
    val linked: Boolean,
    val linkLabel: String,
    val health: SubsystemState,
    val satellites: Int?,
    val batteryPct: Int?,
    val storageLabel: String?,
    val homePointSet: Boolean?
)
