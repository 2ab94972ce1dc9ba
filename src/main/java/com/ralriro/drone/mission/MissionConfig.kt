package com.ralriro.drone.mission

import java.util.UUID

/**
 * copy() keeps id and timestamps because defaults apply only at construction; pass updatedAtMs
 * explicitly when editing. Each timestamp default reads the clock separately, so createdAtMs and
 * updatedAtMs may differ slightly.
 */
data class MissionConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "Untitled plan",

    // Survey area: two opposite corners.
    val corner1: GeoPoint,
    val corner2: GeoPoint,

    val camera: CameraChoice = CameraChoice.THERMAL,
    /** Detection confidence threshold. */
    val confidenceThreshold: Float = 0.85f,
    /** Seconds between alerts. */
    val alertIntervalSec: Int = 8,
    /** Takeover timer in seconds. */
    val takeoverTimerSec: Int = 30,

    val takeoffAltitudeM: Double = 30.0,
    val routeAltitudeM: Double = 80.0,
    val speedMs: Double = 6.0,
    /** -90 = straight down. */
    val gimbalPitchDeg: Double = -90.0,
    /** Course angle in degrees, or null when not set. */
    val courseAngleDeg: Double? = null,
    val onCompletion: CompletionAction = CompletionAction.RETURN_HOME,
    val rthAltitudeM: Double = 100.0,
    /** Overlap as a fraction (0.6 = 60%). */
    val overlapFraction: Double = 0.6,

    /** Epoch ms. */
    val createdAtMs: Long = System.currentTimeMillis(),
    val updatedAtMs: Long = System.currentTimeMillis(),
    /** Epoch ms of the last flight; null = never flown. */
    val lastFlownAtMs: Long? = null,
)
