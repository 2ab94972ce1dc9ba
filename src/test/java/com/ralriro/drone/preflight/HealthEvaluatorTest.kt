/*
 * Tests HealthEvaluator. overall() should reduce a PreflightInputs to one SubsystemState.
 * subsystems() should give tiles that are looked up by id. messages() should order the health
 * warnings. Each case copies an all-normal baseline and changes one or two fields, so the expected
 * state or text follows from that change alone.
 */
package com.ralriro.drone.preflight

import org.junit.Assert.assertEquals
import org.junit.Test

class HealthEvaluatorTest {

    private val healthy = PreflightInputs(
        aircraftConnected = true, escHasError = false, noPropellerInstalled = false, compassHasError = false,
        imuWarmingUp = false, visionPositioningOk = true, batteryPct = 90, batteryTemperatureC = 25.0,
        cameraFeedLive = true, sdCardInserted = true, sdCardRemainMb = 4096, rtkSupported = false,
    )

    /**
     * Looks up a tile by id. first throws NoSuchElementException when no tile has that id, so a
     * renamed or missing tile fails the test rather than passing silently.
     */
    private fun tile(i: PreflightInputs, id: String) = HealthEvaluator.subsystems(i).first { it.id == id }

    @Test
    fun overallStateTakesTheWorstSignal() {
        // The cases give the order of precedence: a null connection gives DISCONNECTED, an ESC
        // error gives ERROR, IMU warm-up gives WARNING, and an unread vision-positioning flag
        // gives UNKNOWN.
        assertEquals(SubsystemState.NORMAL, HealthEvaluator.overall(healthy))
        assertEquals(SubsystemState.DISCONNECTED, HealthEvaluator.overall(healthy.copy(aircraftConnected = null)))
        assertEquals(SubsystemState.ERROR, HealthEvaluator.overall(healthy.copy(escHasError = true)))
        assertEquals(SubsystemState.WARNING, HealthEvaluator.overall(healthy.copy(imuWarmingUp = true)))
        assertEquals(SubsystemState.UNKNOWN, HealthEvaluator.overall(healthy.copy(visionPositioningOk = null)))
        val serious = HealthWarning("1", "Motor", "", HealthLevel.SERIOUS)
        // A SERIOUS health warning outranks the UNKNOWN from an unread vision flag, so the worst
        // signal wins.
        assertEquals(SubsystemState.ERROR, HealthEvaluator.overall(healthy.copy(visionPositioningOk = null, healthWarnings = listOf(serious))))
        val notice = HealthWarning("2", "Note", "", HealthLevel.NOTICE)
        // A NOTICE-level warning alone is expected to leave the state NORMAL.
        assertEquals(SubsystemState.NORMAL, HealthEvaluator.overall(healthy.copy(healthWarnings = listOf(notice))))
    }

    @Test
    fun batteryAndStorageTilesGradeTheirReadings() {
        // At 24% and 60 °C the battery tile is an ERROR. At 30% the detail is expected to carry
        // the percent plus a "hot" marker.
        assertEquals(SubsystemState.ERROR, tile(healthy.copy(batteryPct = 24, batteryTemperatureC = 60.0), "battery").state)
        assertEquals("30% · hot", tile(healthy.copy(batteryPct = 30, batteryTemperatureC = 60.0), "battery").detail)
        // 4.9 °C is expected to warn, while 55.0 °C stays NORMAL.
        assertEquals(SubsystemState.WARNING, tile(healthy.copy(batteryTemperatureC = 4.9), "battery").state)
        assertEquals(SubsystemState.NORMAL, tile(healthy.copy(batteryTemperatureC = 55.0), "battery").state)
        // With the aircraft disconnected, the battery tile still shows the last percent.
        assertEquals("90%", tile(healthy.copy(aircraftConnected = false), "battery").detail)
        assertEquals("No card", tile(healthy.copy(sdCardInserted = false), "storage").detail)
        // Below a gigabyte the space is shown in MB. 1536 MB is shown as "1 GB free", so the
        // gigabytes are whole numbers: 1.5 shows as 1.
        assertEquals("900 MB left", tile(healthy.copy(sdCardRemainMb = 900), "storage").detail)
        assertEquals("1 GB free", tile(healthy.copy(sdCardRemainMb = 1536), "storage").detail)
        // Disconnection turns propulsion DISCONNECTED, but an unread ESC flag (null) is still
        // expected to give NORMAL.
        assertEquals(SubsystemState.DISCONNECTED, tile(healthy.copy(aircraftConnected = false), "propulsion").state)
        assertEquals(SubsystemState.NORMAL, tile(healthy.copy(escHasError = null), "propulsion").state)
    }

    @Test
    fun messagesComeMostSevereFirst() {
        // Each title is its level's name, so the expected order can be read off directly.
        val list = listOf(HealthLevel.NOTICE, HealthLevel.SERIOUS, HealthLevel.CAUTION).map { HealthWarning(it.name, it.name, "", it) }
        assertEquals(listOf("SERIOUS", "CAUTION", "NOTICE"), HealthEvaluator.messages(healthy.copy(healthWarnings = list)).map { it.title })
    }
}
