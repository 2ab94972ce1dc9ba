/*
 * Tests PreflightEvaluator. gate() should decide whether a flight may start, giving blocking
 * reasons and non-blocking warnings as user-facing text. evaluate() should give checklist rows
 * with id, group, severity, detail and fix action. summary() should give short link and storage
 * labels. Cases copy a ready planned flight and vary one reading, so each expected reason or
 * severity pins down where that reading's threshold lies.
 */
package com.ralriro.drone.preflight

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PreflightEvaluatorTest {

    /** A planned flight with every blocking signal reported healthy. */
    private val ready = PreflightInputs(
        aircraftConnected = true, homePointSet = true, isFlying = false, escHasError = false,
        noPropellerInstalled = false, compassHasError = false, imuWarmingUp = false,
        gpsSatCount = 14, batteryPct = 90, windSpeedMs = 3.0, windLevel = 0, phoneConnected = true,
        plannedFlight = true,
    )

    /**
     * These helpers run the full gate and keep only one of its lists.
     */
    private fun reasons(i: PreflightInputs) = PreflightEvaluator.gate(i).reasons
    private fun warnings(i: PreflightInputs) = PreflightEvaluator.gate(i).warnings

    @Test
    fun readyPlannedFlightMayStartAndFreeFlightAlwaysMay() {
        assertTrue(PreflightEvaluator.gate(ready).canStart)
        // With plannedFlight left at its default, the flight may start even with no aircraft. Only
        // the phone link is expected to produce a warning.
        val free = PreflightEvaluator.gate(PreflightInputs(aircraftConnected = false, phoneConnected = false))
        assertTrue(free.canStart)
        assertEquals(listOf("Phone app not connected — you will not get animal alerts"), free.warnings)
    }

    @Test
    fun eachBlockingConditionHoldsThePlannedFlight() {
        // A null connection ("still connecting") and a false one ("no connection") are expected to
        // give different reasons.
        assertEquals(listOf("Still connecting to the drone"), reasons(ready.copy(aircraftConnected = null)))
        assertEquals(listOf("No connection to the drone"), reasons(ready.copy(aircraftConnected = false)))
        assertEquals(listOf("No home point recorded — the drone cannot return home"), reasons(ready.copy(homePointSet = false)))
        assertEquals(1, reasons(ready.copy(isFlying = true)).size)
        // A BLOCKING device status is expected to show its label verbatim as the reason.
        assertEquals(listOf("Not ready"), reasons(ready.copy(deviceStatusClass = DeviceStatusClass.BLOCKING, deviceStatusLabel = "Not ready")))
        // The title of a SERIOUS health warning becomes the blocking reason.
        assertEquals(listOf("Motor stalled"), reasons(ready.copy(healthWarnings = listOf(HealthWarning("1", "Motor stalled", "", HealthLevel.SERIOUS)))))
        assertEquals(listOf("Compass error — calibrate before flying"), reasons(ready.copy(compassHasError = true)))
        assertEquals(listOf("Satellite signal too weak (6)"), reasons(ready.copy(gpsSatCount = 6)))
        assertEquals(listOf("Battery too low (24%)"), reasons(ready.copy(batteryPct = 24)))
        // 12 m/s blocks, while 9.0 m/s warns. Wind level 2 blocks on its own, while level 1 warns.
        assertEquals(listOf("Wind too strong to fly safely"), reasons(ready.copy(windSpeedMs = 12.0)))
        assertEquals(listOf("The drone is reporting strong wind"), reasons(ready.copy(windLevel = 2)))
        // A thermal flight with palette OTHER is expected to block.
        assertEquals(1, reasons(ready.copy(thermalRelevant = true, paletteState = PaletteState.OTHER)).size)
    }

    @Test
    fun unreportedChecksBlockUntilTheSensorsSettleThenOnlyWarn() {
        val silent = ready.copy(homePointSet = null, escHasError = null)
        // While the sensors have not settled, each null check blocks, and the reasons follow this
        // order: home point, then motor controllers.
        assertEquals(listOf("Still reading the home point", "Still reading the motor controllers"), reasons(silent))
        // Once sensorsSettled is true, the same null checks stop blocking and turn into "check it
        // yourself" warnings.
        val settled = PreflightEvaluator.gate(silent.copy(sensorsSettled = true))
        assertTrue(settled.canStart)
        assertTrue(settled.warnings.contains("Could not read the home point — check it yourself before flying"))
    }

    @Test
    fun borderlineReadingsWarnWithoutBlocking() {
        // Five readings are borderline here: 8 satellites, 40%, 9.0 m/s, wind level 1 and a lens
        // mismatch. The test expects exactly five warnings and no block.
        val gate = PreflightEvaluator.gate(ready.copy(gpsSatCount = 8, batteryPct = 40, windSpeedMs = 9.0, windLevel = 1, lensMatchesPlan = false, activeLensLabel = "Colour (wide)", plannedCameraLabel = "Thermal"))
        assertTrue(gate.canStart)
        assertEquals(5, gate.warnings.size)
        assertTrue(gate.warnings.contains("Camera is on Colour (wide), your plan uses Thermal"))
        // A blank device-status label is not expected to be added as a warning.
        assertFalse(warnings(ready.copy(deviceStatusClass = DeviceStatusClass.WARNING, deviceStatusLabel = " ")).contains(" "))
    }

    /**
     * first throws when no row has the id, which fails the test.
     */
    private fun row(i: PreflightInputs, id: String) = PreflightEvaluator.evaluate(i).first { it.id == id }

    @Test
    fun checklistRowsJudgeEachReading() {
        // Wind level 2 fails the wind row even though 2.0 m/s is calm.
        assertEquals(CheckSeverity.FAIL, row(ready.copy(windSpeedMs = 2.0, windLevel = 2), "wind").severity)
        assertEquals("9.0 m/s — strong", row(ready.copy(windSpeedMs = 9.0), "wind").detail)
        // With both wind readings unknown, the row is PENDING rather than passing.
        assertEquals(CheckSeverity.PENDING, row(ready.copy(windSpeedMs = null, windLevel = null), "wind").severity)
        // A return-home altitude of 60 m, below the 80 m route altitude, is expected to warn.
        assertEquals(CheckSeverity.WARN, row(ready.copy(rthAltitudeM = 60.0, routeAltitudeM = 80.0), "rth").severity)
        assertEquals("Could not read — check it yourself", row(ready.copy(homePointSet = null, sensorsSettled = true), "home").detail)
        // The palette row carries the fix action id that the UI can act on.
        assertEquals("fix_palette", row(ready.copy(thermalRelevant = true, paletteState = PaletteState.OTHER), "palette").fixActionId)
        // When the flight is not thermal, the palette row is left out altogether.
        assertFalse(PreflightEvaluator.evaluate(ready.copy(thermalRelevant = false)).any { it.id == "palette" })
    }

    @Test
    fun routeEnduranceNeedsThirtyPercentReserveAndOnlyForPlannedFlights() {
        // The reserve is 30%: 600 s × 1.3 = 780 s, so 780 passes and 779 warns.
        assertEquals(CheckSeverity.PASS, row(ready.copy(estimatedRouteSec = 600, remainingFlightSec = 780), "endurance").severity)
        assertEquals(CheckSeverity.WARN, row(ready.copy(estimatedRouteSec = 600, remainingFlightSec = 779), "endurance").severity)
        // A remaining time of 0 counts as not yet read and gives PENDING, not WARN.
        assertEquals(CheckSeverity.PENDING, row(ready.copy(estimatedRouteSec = 600, remainingFlightSec = 0), "endurance").severity)
        // Without a planned flight, no ROUTE-group rows appear, even when a route time is set.
        assertFalse(PreflightEvaluator.evaluate(ready.copy(plannedFlight = false, estimatedRouteSec = 600)).any { it.group == CheckGroup.ROUTE })
    }

    @Test
    fun summaryLabelsLinkAndStorage() {
        // A null connection is expected to read "Connecting…". 1536 MB shows as whole gigabytes,
        // "1 GB".
        val s = PreflightEvaluator.summary(PreflightInputs(aircraftConnected = null, sdCardInserted = true, sdCardRemainMb = 1536))
        assertEquals("Connecting…", s.linkLabel)
        assertEquals("1 GB", s.storageLabel)
        // A missing card overrides any remaining-space figure.
        assertEquals("No card", PreflightEvaluator.summary(PreflightInputs(sdCardInserted = false, sdCardRemainMb = 5000)).storageLabel)
    }
}
