package com.ralriro.drone.mission

/**
 * High-level lifecycle of an autonomous survey mission.
 *
 * The happy path is:
 *
 *   IDLE → UPLOADING → READY → EXECUTING ⇄ PAUSED_DETECTION → COMPLETE
 *
 * Sent to the phone shell as a telemetry label.
 */
enum class MissionState {
    IDLE,                 // No mission configured
    UPLOADING,            // KMZ being pushed to the aircraft
    READY,                // Uploaded, awaiting start
    EXECUTING,            // Autonomous sweep in progress
    PAUSED_DETECTION,     // Sweep paused on a detection/driver pause
    COMPLETE,             // Route finished
    /**
     * Entered only through fail(). prepareAndStart or stop moves out of it.
     */
    FAILED;               // Planning, KMZ, upload or start error

    /** Short label for telemetry wire format and operator UI. */
    val telemetryLabel: String
        get() = when (this) {
            // Only IDLE and PAUSED_DETECTION keep their constant names on the wire.
            IDLE -> "IDLE"
            UPLOADING -> "MISSION_UPLOADING"
            READY -> "MISSION_READY"
            // The wire label differs from the constant name. This is the value the phone receives
            // as missionState.
            EXECUTING -> "WAYPOINT_EXECUTING"
            PAUSED_DETECTION -> "PAUSED_DETECTION"
            COMPLETE -> "MISSION_COMPLETE"
            FAILED -> "MISSION_FAILED"
        }

    /** Whether the aircraft is actively flying the route (sweeping or paused). */
    val isActive: Boolean
        get() = this == EXECUTING || this == PAUSED_DETECTION
}
