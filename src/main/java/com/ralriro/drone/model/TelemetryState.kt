package com.ralriro.drone.model

import com.ralriro.drone.preflight.DeviceStatusClass
import com.ralriro.drone.preflight.HealthWarning

/**
 * Immutable drone telemetry snapshot.
 */
data class TelemetryState(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val altitudeM: Double = 0.0,
    val speedMs: Double = 0.0,
    val headingDeg: Float = 0f,
    val batteryPct: Int = 0,
    val gpsSatCount: Int = 0,
    val flightMode: String = "—",
    val isAircraftConnected: Boolean = false,
    val isSimulatorActive: Boolean = false,
    val isPhoneConnected: Boolean = false,
    // Wind data. -1.0 / -1 sentinels = no sample yet.
    val windSpeedMs: Double = -1.0,
    val windLevel: Int = -1,
    val isHomePointSet: Boolean = false,
    // Set when the aircraft is in an emergency-landing state.
    val isEmergencyLanding: Boolean = false,
    // Device status class and its display label.
    val deviceStatusClass: DeviceStatusClass = DeviceStatusClass.UNKNOWN,
    val deviceStatusLabel: String = "",
    // Live drone-health warnings. Empty = no warning.
    val healthWarnings: List<HealthWarning> = emptyList(),
)
