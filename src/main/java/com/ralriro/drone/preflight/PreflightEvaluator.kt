package com.ralriro.drone.preflight

/**
 * Pure evaluator for the pre-flight checklist, the take-off gate and the
 * status summary shown on Home.
 */
object PreflightEvaluator {

    const val BATTERY_PCT_GOOD = 50
    const val BATTERY_PCT_MIN = 25
    const val BATTERY_TEMP_MAX_C = 55.0
    const val BATTERY_TEMP_MIN_C = 5.0

    /** Fix intent: point the user at the home-point tile. */
    const val FIX_HOME = "fix_home"

    /** Fix intent: point the user at the palette-conversion control. */
    const val FIX_PALETTE = "fix_palette"

    const val GPS_SATS_GOOD = 10
    const val GPS_SATS_MIN = 7

    /**
     * Route-duration safety margin: warn when the drone's remaining flight
     * time is below the planned route duration times this factor
     * (route + 30% reserve).
     */
    const val ROUTE_BATTERY_MARGIN = 1.3

    const val SD_CARD_MIN_MB = 1024

    /** Fix intent: point the user at the detection-display toggle. */
    const val TOGGLE_DETECTION_DISPLAY = "toggle_detection_display"

    const val WIND_FAIL_MS = 12.0
    const val WIND_WARN_MS = 8.0

    /** Compact status line: link state, overall health, satellites, battery, SD card and home point. */
    fun summary(i: PreflightInputs): PreflightSummary {
        val link = when (i.aircraftConnected) {
            true -> "Connected"
            false -> "Disconnected"
            null -> "Connecting…"
        }
        // Integer division rounds down, e.g. 1536 MB shows "1 GB" and 900 MB shows "0 GB". An
        // unknown insertion state still shows the size when one is reported.
        val sdCard = if (i.sdCardInserted == false) "No card" else i.sdCardRemainMb?.let { "${it / 1024} GB" }
        // The connected flag is true only once the link is confirmed; null counts as not
        // connected.
        return PreflightSummary(
            i.aircraftConnected == true,
            link,
            HealthEvaluator.overall(i),
            i.gpsSatCount,
            i.batteryPct,
            sdCard,
            i.homePointSet,
        )
    }

    fun evaluate(i: PreflightInputs): List<PreflightItem> = buildList {
        // The list order follows the group order: flight rows, then detection rows, then route
        // rows.
        addAll(flightRows(i))
        addAll(detectionRows(i))
        // Route rows appear only for a planned flight, and they appear after the flight and
        // detection rows.
        if (i.plannedFlight) addAll(routeRows(i))
    }

    /**
     * The enforcing take-off gate: may the drone fly?
     *
     * Blocks on a missing link, a missing home point, an airborne drone,
     * a blocking device status, SERIOUS health warnings, ESC / propeller /
     * compass / IMU faults, weak GNSS (under [GPS_SATS_MIN] satellites),
     * critical battery (under [BATTERY_PCT_MIN] %), wind at
     * [WIND_FAIL_MS] m/s or the drone's own strong-wind report, and a
     * wrong thermal palette on a thermal route. Checks still unreported
     * block only until [PreflightInputs.sensorsSettled]; after that they
     * become caveats.
     *
     * Free-flight intent ([PreflightInputs.plannedFlight] == false) clears
     * the gate immediately, with the caveats still collected.
     */
    fun gate(i: PreflightInputs): PreflightGate {
        val blockers = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        // Free flight returns before any blocker is collected, so even a missing link or an
        // airborne drone leaves the gate open; only caveats are reported.
        if (!i.plannedFlight) {
            collectWarnings(i, warnings)
            return PreflightGate(true, emptyList(), warnings)
        }

        // Channel link: without it nothing is flown.
        when (i.aircraftConnected) {
            null -> blockers.add("Still connecting to the drone")
            false -> blockers.add("No connection to the drone")
            true -> Unit
        }

        // Null means the home point is not yet reported, not that it is missing. Only an explicit
        // false blocks outright.
        if (i.homePointSet == true) {
            // confirmed recorded — fine
        } else if (i.homePointSet == null) {
            unreadable(i, "home point", blockers, warnings)
        } else {
            blockers.add("No home point recorded — the drone cannot return home")
        }

        // Already airborne: a route cannot be started in the air.
        if (i.isFlying == true) {
            blockers.add("The drone is already airborne — land before starting a route")
        }

        if (i.deviceStatusClass == DeviceStatusClass.BLOCKING) {
            blockers.add(i.deviceStatusLabel ?: "The drone reports it is not ready to fly")
        }

        // Serious health warnings block take-off.
        i.healthWarnings.filter { it.level == HealthLevel.SERIOUS }
            .forEach { blockers.add(it.title) }

        // A reported fault blocks; an unreported one goes through unreadable().
        if (i.escHasError == true) {
            blockers.add("Motor controller error")
        } else if (i.escHasError == null) {
            unreadable(i, "motor controllers", blockers, warnings)
        }
        if (i.noPropellerInstalled == true) {
            blockers.add("Propellers not detected")
        } else if (i.noPropellerInstalled == null) {
            unreadable(i, "propellers", blockers, warnings)
        }
        if (i.compassHasError == true) {
            blockers.add("Compass error — calibrate before flying")
        } else if (i.compassHasError == null) {
            unreadable(i, "compass", blockers, warnings)
        }
        if (i.imuWarmingUp == true) {
            blockers.add("Motion sensors still warming up")
        } else if (i.imuWarmingUp == null) {
            unreadable(i, "motion sensors", blockers, warnings)
        }

        // Satellites under 7 block, 7–9 only warn, and 10 or more pass. A null count adds nothing
        // to either list.
        i.gpsSatCount?.let { n ->
            if (n < GPS_SATS_MIN) {
                blockers.add("Satellite signal too weak ($n)")
            }
        }
        i.batteryPct?.let { s ->
            if (s in 1 until BATTERY_PCT_MIN) {
                blockers.add("Battery too low ($s%)")
            }
        }
        // Wind thresholds are inclusive at the top: under 8 m/s passes, 8 up to just under 12
        // warns, and 12 or more blocks.
        i.windSpeedMs?.let { m ->
            if (m >= WIND_FAIL_MS) {
                blockers.add("Wind too strong to fly safely")
            }
        }
        // Only level 2 blocks and level 1 warns in collectWarnings; any other value, including
        // null, adds nothing.
        if (i.windLevel == 2) blockers.add("The drone is reporting strong wind")

        // Flying on the wrong palette hides the warm targets — a blocker.
        if (i.thermalRelevant && i.paletteState == PaletteState.OTHER) {
            blockers.add("Thermal colours are not White-Hot — animals will be hard to spot")
        }

        collectWarnings(i, warnings)
        // Only blockers decide the gate; any number of warnings still lets the drone fly.
        return PreflightGate(blockers.isEmpty(), blockers, warnings)
    }

    /**
     * A check the drone hasn't reported blocks as "still reading" until
     * [PreflightInputs.sensorsSettled]; after that it becomes a caveat so a
     * silent drone cannot block forever.
     */
    private fun unreadable(
        input: PreflightInputs,
        what: String,
        blockers: MutableList<String>,
        warnings: MutableList<String>,
    ) {
        // Once settled, an unreported check moves from blockers to warnings, so a silent drone
        // cannot hold the gate shut forever.
        if (input.sensorsSettled) {
            warnings.add("Could not read the $what — check it yourself before flying")
        } else {
            blockers.add("Still reading the $what")
        }
    }

    /**
     * Non-blocking caveats: borderline satellites / battery / wind, the
     * drone's gusty-wind report, phone offline, a lens that differs from the
     * plan, a warning device status, a wrong thermal palette, and WARNING /
     * CAUTION health warnings.
     */
    private fun collectWarnings(input: PreflightInputs, out: MutableList<String>) {
        input.gpsSatCount?.let { n ->
            if (n in GPS_SATS_MIN until GPS_SATS_GOOD) {
                out.add("Satellite signal is usable but weak ($n) — position may drift")
            }
        }
        input.batteryPct?.let { s ->
            if (s in BATTERY_PCT_MIN until BATTERY_PCT_GOOD) {
                out.add("Battery at $s% — enough for a short flight only")
            }
        }
        input.windSpeedMs?.let { m ->
            if (m >= WIND_WARN_MS && m < WIND_FAIL_MS) {
                out.add("Strong wind — expect the drone to drift off its route")
            }
        }
        if (input.windLevel == 1) out.add("The drone is reporting gusty wind")
        if (input.phoneConnected == false) {
            out.add("Phone app not connected — you will not get animal alerts")
        }
        if (input.lensMatchesPlan == false) {
            out.add(
                "Camera is on ${input.activeLensLabel ?: "another lens"}, " +
                    "your plan uses ${input.plannedCameraLabel ?: "a different one"}",
            )
        }
        // A WARNING status without a usable label is dropped, unlike BLOCKING, which falls back to
        // a generic message.
        if (input.deviceStatusClass == DeviceStatusClass.WARNING &&
            !input.deviceStatusLabel.isNullOrBlank()
        ) {
            out.add(input.deviceStatusLabel)
        }
        // Wrong thermal palette with the thermal camera in free flight; a planned route blocks on it.
        if (!input.plannedFlight && input.thermalRelevant && input.paletteState == PaletteState.OTHER) {
            out.add("Thermal colours are not White-Hot — animals will be hard to spot")
        }
        input.healthWarnings
            .filter { it.level == HealthLevel.WARNING || it.level == HealthLevel.CAUTION }
            .forEach { out.add(it.title) }
    }

    /** Flight safety rows. */
    private fun flightRows(input: PreflightInputs): List<PreflightItem> = buildList {
        add(
            when (input.homePointSet) {
                true -> item(
                    "home", CheckGroup.FLIGHT, "Home point", CheckSeverity.PASS,
                    "Recorded", FIX_HOME,
                )
                false -> item(
                    "home", CheckGroup.FLIGHT, "Home point", CheckSeverity.FAIL,
                    "Not recorded — tap Set", FIX_HOME,
                )
                null -> item(
                    "home", CheckGroup.FLIGHT, "Home point", CheckSeverity.PENDING,
                    pendingDetail(input, "Waiting…"), FIX_HOME,
                )
            },
        )

        run {
            val rth = input.rthAltitudeM
            val route = input.routeAltitudeM
            add(
                when {
                    rth == null -> item(
                        "rth", CheckGroup.FLIGHT, "Return-home height",
                        CheckSeverity.PENDING, "—",
                    )
                    // With no route altitude the height cannot be compared and the row passes.
                    route != null && rth < route -> item(
                        "rth", CheckGroup.FLIGHT, "Return-home height",
                        CheckSeverity.WARN, "%.0f m — below your route (%.0f m)".format(rth, route),
                    )
                    else -> item(
                        "rth", CheckGroup.FLIGHT, "Return-home height",
                        CheckSeverity.PASS, "%.0f m".format(rth),
                    )
                },
            )
        }

        // The height-limit row is left out entirely until a limit is reported, and it never fails.
        input.maxAltitudeM?.let { limit ->
            add(
                item("maxalt", CheckGroup.FLIGHT, "Height limit", CheckSeverity.PASS, "%.0f m".format(limit)),
            )
        }

        add(
            when (input.obstacleAvoidanceOn) {
                null -> item(
                    "oa", CheckGroup.FLIGHT, "Obstacle avoidance",
                    CheckSeverity.PENDING, "—",
                )
                true -> item(
                    "oa", CheckGroup.FLIGHT, "Obstacle avoidance",
                    CheckSeverity.PASS, "On (brake)",
                )
                false -> item(
                    "oa", CheckGroup.FLIGHT, "Obstacle avoidance",
                    CheckSeverity.WARN, "Off",
                )
            },
        )

        run {
            val speed = input.windSpeedMs
            val level = input.windLevel
            // The row is pending only when both sources are silent. A missing speed with a
            // reported level is judged on the level alone.
            if (speed == null && level == null) {
                add(
                    item("wind", CheckGroup.FLIGHT, "Wind", CheckSeverity.PENDING, "—"),
                )
            } else {
                val fromSpeed = when {
                    speed == null -> CheckSeverity.PASS
                    speed >= WIND_FAIL_MS -> CheckSeverity.FAIL
                    speed >= WIND_WARN_MS -> CheckSeverity.WARN
                    else -> CheckSeverity.PASS
                }
                val fromLevel = when (level) {
                    2 -> CheckSeverity.FAIL
                    1 -> CheckSeverity.WARN
                    else -> CheckSeverity.PASS
                }
                // The worse of the two wind signals wins, so this relies on CheckSeverity ordering
                // PASS below WARN below FAIL; reordering that type silently changes the row.
                val severity = maxOf(fromSpeed, fromLevel)
                val base = speed?.let { "%.1f m/s".format(it) } ?: "reported by the drone"
                val detail = when (severity) {
                    CheckSeverity.FAIL -> "$base — too strong"
                    CheckSeverity.WARN -> "$base — strong"
                    else -> base
                }
                add(item("wind", CheckGroup.FLIGHT, "Wind", severity, detail))
            }
        }
    }

    /** Detection coverage rows. */
    private fun detectionRows(input: PreflightInputs): List<PreflightItem> = buildList {
        // Tri-state: null stays PENDING, never WARN; PASS only once the link
        // is confirmed.
        add(
            when (input.phoneConnected) {
                true -> item(
                    "phone", CheckGroup.DETECTION, "Phone app",
                    CheckSeverity.PASS, "Connected",
                )
                false -> item(
                    "phone", CheckGroup.DETECTION, "Phone app",
                    CheckSeverity.WARN, "Not connected — no animal alerts",
                )
                null -> item(
                    "phone", CheckGroup.DETECTION, "Phone app",
                    CheckSeverity.PENDING, "Looking…",
                )
            },
        )

        // Free-flight detection overlay toggle; OFF shows as PENDING, not as
        // a failure.
        add(
            item(
                "detection_display",
                CheckGroup.DETECTION,
                "Detections in free flight",
                if (input.detectionDisplayDuringManual) CheckSeverity.PASS else CheckSeverity.PENDING,
                if (input.detectionDisplayDuringManual) "On — shown while flying manually" else "Off — hidden while flying manually",
                TOGGLE_DETECTION_DISPLAY,
            ),
        )

        if (input.thermalRelevant) {
            add(
                when (input.paletteState) {
                    PaletteState.WHITE_HOT -> item(
                        "palette", CheckGroup.DETECTION, "Thermal colours",
                        CheckSeverity.PASS, "White-Hot — warm shows bright",
                    )
                    PaletteState.OTHER -> item(
                        "palette", CheckGroup.DETECTION, "Thermal colours",
                        CheckSeverity.FAIL, "Not White-Hot — tap Fix", FIX_PALETTE,
                    )
                    // An UNKNOWN palette and an unreported one are handled alike, as pending.
                    PaletteState.UNKNOWN, null -> item(
                        "palette", CheckGroup.DETECTION, "Thermal colours",
                        CheckSeverity.PENDING, pendingDetail(input, "Checking the camera…"),
                    )
                },
            )
        }

        add(
            if (input.activeLensLabel == null) {
                item(
                    "lens", CheckGroup.DETECTION, "Camera", CheckSeverity.PENDING,
                    pendingDetail(input, "Checking the camera…"),
                )
            } else if (input.lensMatchesPlan == false) {
                item(
                    "lens", CheckGroup.DETECTION, "Camera", CheckSeverity.WARN,
                    "${input.activeLensLabel} — plan uses ${input.plannedCameraLabel ?: "another"}",
                )
            } else {
                item(
                    "lens", CheckGroup.DETECTION, "Camera", CheckSeverity.PASS,
                    input.activeLensLabel,
                )
            },
        )
    }

    /** Route feasibility — only meaningful once a route is in play. */
    private fun routeRows(input: PreflightInputs): List<PreflightItem> = buildList {
        // Without a route estimate the route group adds no rows at all.
        val estimated = input.estimatedRouteSec ?: return@buildList
        val remaining = input.remainingFlightSec

        add(
            if (remaining != null && remaining > 0) {
                // The product is truncated toward zero, e.g. a 600 s route needs 780 s and a 601 s
                // route needs 781 s. A remaining time of 0 is treated like no reading and falls to
                // PENDING below.
                val needed = (estimated * ROUTE_BATTERY_MARGIN).toInt()
                if (remaining >= needed) item(
                    "endurance", CheckGroup.ROUTE, "Flight time", CheckSeverity.PASS,
                    "${remaining / 60} min left, route needs ~${estimated / 60} min",
                ) else item(
                    "endurance", CheckGroup.ROUTE, "Flight time", CheckSeverity.WARN,
                    "${remaining / 60} min left may not cover ~${estimated / 60} min — fit a fresh battery",
                )
            } else {
                // No drone battery reading yet — still surface the route's
                // own cost.
                item(
                    "endurance", CheckGroup.ROUTE, "Flight time", CheckSeverity.PENDING,
                    "Route needs about ${estimated / 60} min",
                )
            },
        )
    }

    /** "Could not read" once settled, otherwise the waiting caption. */
    private fun pendingDetail(input: PreflightInputs, whileWaiting: String): String =
        if (input.sensorsSettled) "Could not read — check it yourself" else whileWaiting

    private fun item(
        id: String,
        group: CheckGroup,
        label: String,
        severity: CheckSeverity,
        detail: String,
        fixActionId: String? = null,
    ) = PreflightItem(id, group, label, severity, detail, fixActionId)
}
