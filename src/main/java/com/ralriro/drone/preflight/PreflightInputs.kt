package com.ralriro.drone.preflight

/**
 * Snapshot of the inputs for the preflight checks. Nullable fields use
 * null for "not yet known".
 */
data class PreflightInputs(
    val aircraftConnected: Boolean? = null,

    val deviceStatusClass: DeviceStatusClass? = null,
    val deviceStatusLabel: String? = null,

    val healthWarnings: List<HealthWarning> = emptyList(),
    val healthWarningsRead: Boolean = false,

    val compassHasError: Boolean? = null,
    val imuWarmingUp: Boolean? = null,
    val escHasError: Boolean? = null,
    val noPropellerInstalled: Boolean? = null,
    val isFlying: Boolean? = null,
    val visionPositioningOk: Boolean? = null,
    val rtkSupported: Boolean? = null,
    val cameraFeedLive: Boolean? = null,
    val firmwareVersion: String? = null,
    val gpsSatCount: Int? = null,
    val homePointSet: Boolean? = null,
    val batteryPct: Int? = null,
    val batteryTemperatureC: Double? = null,
    val remainingFlightSec: Int? = null,
    val windSpeedMs: Double? = null,
    val windLevel: Int? = null,
    val phoneConnected: Boolean? = null,

    // === Thermal camera ===
    val paletteState: PaletteState? = null,
    /** Whether the thermal checks apply. */
    val thermalRelevant: Boolean = false,
    val lensMatchesPlan: Boolean? = null,
    val plannedCameraLabel: String? = null,
    val activeLensLabel: String? = null,
    val detectionDisplayDuringManual: Boolean = true,

    val sdCardInserted: Boolean? = null,
    val sdCardRemainMb: Int? = null,

    val plannedFlight: Boolean = false,
    /** Whether the sensors have completed their warm-up. */
    val sensorsSettled: Boolean = false,
    val routeAltitudeM: Double? = null,
    val rthAltitudeM: Double? = null,
    val maxAltitudeM: Double? = null,
    val obstacleAvoidanceOn: Boolean? = null,
    val estimatedRouteSec: Int? = null,
)
