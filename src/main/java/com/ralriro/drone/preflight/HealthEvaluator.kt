package com.ralriro.drone.preflight

/**
 * Pure, per-subsystem health evaluator for the overview tiles and the system-message feed.
 *
 * Every signal is an **optional nullable field** on [PreflightInputs]: a tile is only escalated to
 * WARNING / ERROR when the corresponding signal is positively confirmed, and collapses to UNKNOWN
 * (or DISCONNECTED when the aircraft link is down) whenever the signal is absent.
 */
object HealthEvaluator {

    const val PROPULSION = "propulsion"
    const val AVIONICS = "avionics"
    const val VISION = "vision"
    const val BATTERY = "battery"
    const val REMOTE = "remote"
    const val TRANSMISSION = "transmission"
    const val STORAGE = "storage"
    const val RTK = "rtk"

    /** All tiles in their fixed display order. */
    fun subsystems(i: PreflightInputs): List<Subsystem> {
        // A null link state counts as not linked for every tile.
        val linked = i.aircraftConnected == true
        return listOf(
            propulsion(i, linked),
            avionics(i, linked),
            vision(i, linked),
            battery(i, linked),
            remoteController(i),
            transmission(i, linked),
            storage(i, linked),
            rtk(i, linked),
        )
    }

    /** System messages for the overview page, most severe first. */
    fun messages(i: PreflightInputs): List<HealthWarning> =
        i.healthWarnings.sortedByDescending { it.level.ordinal }

    // ── Individual tile rules ────────────────────────────────────────────────────────────────────

    private fun propulsion(i: PreflightInputs, linked: Boolean): Subsystem = when {
        !linked -> tile(PROPULSION, "Propulsion", SubsystemState.DISCONNECTED)
        // NULL means the signal isn't available, not that the motors are fine. Escalate to ERROR
        // only on a positive TRUE; absent data collapses to UNKNOWN rather than an unverified green.
        i.escHasError == true -> tile(PROPULSION, "Propulsion", SubsystemState.ERROR, "Motor controller error")
        i.noPropellerInstalled == true -> tile(PROPULSION, "Propulsion", SubsystemState.ERROR, "Propellers not detected")
        // UNKNOWN only when both signals are null. One false and the other null gives NORMAL.
        i.escHasError == null && i.noPropellerInstalled == null -> tile(PROPULSION, "Propulsion", SubsystemState.UNKNOWN)
        else -> tile(PROPULSION, "Propulsion", SubsystemState.NORMAL)
    }

    private fun avionics(i: PreflightInputs, linked: Boolean): Subsystem = when {
        !linked -> tile(AVIONICS, "Avionics", SubsystemState.DISCONNECTED)
        // Same rule as [propulsion]: treat null as "not reported", not as a healthy green. An
        // actively preheating IMU is warming up, not faulted — amber.
        i.compassHasError == true -> tile(AVIONICS, "Avionics", SubsystemState.ERROR, "Compass error")
        i.imuWarmingUp == true -> tile(AVIONICS, "Avionics", SubsystemState.WARNING, "Sensors warming up")
        // As in propulsion, one known false signal is enough to show NORMAL.
        i.compassHasError == null && i.imuWarmingUp == null -> tile(AVIONICS, "Avionics", SubsystemState.UNKNOWN)
        else -> tile(AVIONICS, "Avionics", SubsystemState.NORMAL)
    }

    private fun vision(i: PreflightInputs, linked: Boolean): Subsystem = when {
        !linked -> tile(VISION, "Vision Positioning", SubsystemState.DISCONNECTED)
        i.visionPositioningOk == null -> tile(VISION, "Vision Positioning", SubsystemState.UNKNOWN)
        // Smart cast after the null check: only true reaches here.
        i.visionPositioningOk -> tile(VISION, "Vision Positioning", SubsystemState.NORMAL)
        else -> tile(VISION, "Vision Positioning", SubsystemState.WARNING, "Not available")
    }

    private fun battery(i: PreflightInputs, linked: Boolean): Subsystem {
        // If a percentage was reported, it is still shown while the link is down, rather than
        // showing DISCONNECTED.
        if (!linked && i.batteryPct == null) {
            return tile(BATTERY, "Battery", SubsystemState.DISCONNECTED)
        }
        val pct = i.batteryPct ?: return tile(BATTERY, "Battery", SubsystemState.UNKNOWN)
        val temp = i.batteryTemperatureC
        // Both bounds are strict, so exactly 55.0 or 5.0 °C is neither hot nor cold. An unknown
        // temperature never raises a warning.
        val hot = temp != null && temp > PreflightEvaluator.BATTERY_TEMP_MAX_C
        val cold = temp != null && temp < PreflightEvaluator.BATTERY_TEMP_MIN_C
        // Order matters: below 25% is ERROR even when the pack is also hot or cold. For example,
        // 30% at 60 °C is WARNING with detail "30% · hot", while 20% at 60 °C is ERROR.
        val state = when {
            pct < PreflightEvaluator.BATTERY_PCT_MIN -> SubsystemState.ERROR
            hot || cold -> SubsystemState.WARNING
            pct < PreflightEvaluator.BATTERY_PCT_GOOD -> SubsystemState.WARNING
            else -> SubsystemState.NORMAL
        }
        val detail = buildString {
            append("$pct%")
            when {
                hot -> append(" · hot")
                cold -> append(" · cold")
            }
        }
        return tile(BATTERY, "Battery", state, detail)
    }

    /**
     * This tile does not depend on the aircraft link, so it stays NORMAL even while the others
     * show DISCONNECTED.
     */
    private fun remoteController(i: PreflightInputs): Subsystem =
        tile(REMOTE, "Remote Controller", SubsystemState.NORMAL, "RC Plus 2")

    private fun transmission(i: PreflightInputs, linked: Boolean): Subsystem = when {
        !linked -> tile(TRANSMISSION, "Image Transmission", SubsystemState.DISCONNECTED)
        i.cameraFeedLive == null -> tile(TRANSMISSION, "Image Transmission", SubsystemState.UNKNOWN)
        i.cameraFeedLive -> tile(TRANSMISSION, "Image Transmission", SubsystemState.NORMAL, "Live")
        else -> tile(TRANSMISSION, "Image Transmission", SubsystemState.WARNING, "No picture")
    }

    private fun storage(i: PreflightInputs, linked: Boolean): Subsystem = when {
        // As with battery, a known card state outranks a down link, so the last reported card
        // status stays visible.
        !linked && i.sdCardInserted == null -> tile(STORAGE, "Storage", SubsystemState.DISCONNECTED)
        i.sdCardInserted == null -> tile(STORAGE, "Storage", SubsystemState.UNKNOWN)
        i.sdCardInserted == false -> tile(STORAGE, "Storage", SubsystemState.WARNING, "No card")
        else -> {
            val remainMb = i.sdCardRemainMb
            when {
                remainMb != null && remainMb < PreflightEvaluator.SD_CARD_MIN_MB ->
                    tile(STORAGE, "Storage", SubsystemState.WARNING, "$remainMb MB left")
                // Integer division rounds down, so 1536 MB shows "1 GB free". Values under 1024
                // are caught above, so this never shows "0 GB".
                remainMb != null ->
                    tile(STORAGE, "Storage", SubsystemState.NORMAL, "${remainMb / 1024} GB free")
                else -> tile(STORAGE, "Storage", SubsystemState.NORMAL)
            }
        }
    }

    // Only static capability (does this airframe have an RTK module at all) is reported, never an
    // error state.
    private fun rtk(i: PreflightInputs, linked: Boolean): Subsystem = when {
        !linked -> tile(RTK, "RTK", SubsystemState.DISCONNECTED)
        i.rtkSupported == true -> tile(RTK, "RTK", SubsystemState.NORMAL, "Available, not in use")
        i.rtkSupported == false -> tile(RTK, "RTK", SubsystemState.NORMAL, "Not fitted")
        else -> tile(RTK, "RTK", SubsystemState.UNKNOWN)
    }

    // ── Rendering ────────────────────────────────────────────────────────────────────────────────

    private fun tile(id: String, label: String, state: SubsystemState, detail: String = ""): Subsystem {
        // A blank detail, including whitespace only, falls back to the per-state default text.
        val d = if (detail.isBlank()) defaultDetail(state) else detail
        return Subsystem(id = id, label = label, state = state, detail = d)
    }

    private fun defaultDetail(state: SubsystemState): String = when (state) {
        SubsystemState.NORMAL -> "Normal"
        SubsystemState.WARNING -> "Check"
        SubsystemState.ERROR -> "Fault"
        SubsystemState.DISCONNECTED -> "Disconnected"
        SubsystemState.UNKNOWN -> "—"
    }

    /**
     * Overall severity for the home page's header row — DISCONNECTED while the aircraft isn't
     * connected at all.
     */
    fun overall(i: PreflightInputs): SubsystemState {
        // A null aircraftConnected counts as not connected, so the header shows DISCONNECTED even
        // when cached battery or storage values would still fill their tiles.
        if (i.aircraftConnected != true) return SubsystemState.DISCONNECTED
        val tileStates = subsystems(i).map { it.state }
        return when {
            // Checks run from worst to mildest, so any ERROR tile or SERIOUS warning wins. NOTICE
            // warnings never change the overall state.
            tileStates.any { it == SubsystemState.ERROR } -> SubsystemState.ERROR
            // A serious live warning is a fault even when the matching overview tile is UNKNOWN
            // (null telemetry).
            i.healthWarnings.any { it.level == HealthLevel.SERIOUS } -> SubsystemState.ERROR
            tileStates.any { it == SubsystemState.WARNING } -> SubsystemState.WARNING
            i.healthWarnings.any { it.level == HealthLevel.WARNING || it.level == HealthLevel.CAUTION } -> SubsystemState.WARNING
            // An UNKNOWN tile only shows when nothing else has warned, so missing telemetry never
            // hides a warning.
            tileStates.any { it == SubsystemState.UNKNOWN } -> SubsystemState.UNKNOWN
            else -> SubsystemState.NORMAL
        }
    }
}
