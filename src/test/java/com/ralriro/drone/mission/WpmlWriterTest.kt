/*
 * Checks the KMZ that WpmlWriter builds for a planned route. It must be a zip holding exactly
 * template.kml and waylines.wpml under wpmz, with one Placemark per waypoint and a single action
 * group. It must also carry the configured gimbal pitch, speed and finish action, with coordinates
 * written as lon,lat to eight decimals. A second test pins turnDampingDist to 0.45 of the strip
 * spacing, bounded by limits that show up as 8.0 and 0.5.
 */
package com.ralriro.drone.mission

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipFile

class WpmlWriterTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val config = MissionConfig(
        corner1 = GeoPoint(-33.9, 18.4), corner2 = GeoPoint(-33.905, 18.406),
        onCompletion = CompletionAction.RETURN_TO_START_HOVER, speedMs = 7.5, gimbalPitchDeg = -60.0,
    )

    @Test
    fun kmzHoldsTemplateAndWaylinesForEveryWaypoint() {
        val wps = RectangleMissionPlanner.planWaypoints(config)
        // The sub directory does not exist yet, so the writer has to create parent directories.
        val kmz = WpmlWriter.writeKmz(config, wps, File(folder.root, "sub/plan.kmz"))
        ZipFile(kmz).use { zip ->
            assertEquals(listOf("wpmz/template.kml", "wpmz/waylines.wpml"), zip.entries().toList().map { it.name })
            val waylines = zip.getInputStream(zip.getEntry("wpmz/waylines.wpml")).reader().readText()
            assertEquals(wps.size, waylines.split("<Placemark>").size - 1)
            assertEquals(1, waylines.split("<wpml:actionGroup>").size - 1)
            assertTrue(waylines.contains("<wpml:gimbalPitchRotateAngle>-60.0</wpml:gimbalPitchRotateAngle>"))
            // RETURN_TO_START_HOVER is written as the gotoFirstWaypoint finish action.
            assertTrue(waylines.contains("<wpml:finishAction>gotoFirstWaypoint</wpml:finishAction>"))
            // Locale.US keeps the decimal point as a dot whatever the default locale is.
            assertTrue(waylines.contains("<coordinates>%.8f,%.8f</coordinates>".format(java.util.Locale.US, wps[0].lon, wps[0].lat)))
            val template = zip.getInputStream(zip.getEntry("wpmz/template.kml")).reader().readText()
            assertTrue(template.contains("<wpml:autoFlightSpeed>7.5</wpml:autoFlightSpeed>"))
        }
    }

    @Test
    fun turnDampingIsASliceOfTheStripSpacingWithinLimits() {
        // At 120 m with no overlap, the result is held at 8.0; at a 1 m altitude it is held at
        // 0.5.
        assertEquals(8.0, WpmlWriter.turnDampingDist(config.copy(routeAltitudeM = 120.0, overlapFraction = 0.0)), 1e-9)
        assertEquals(0.5, WpmlWriter.turnDampingDist(config.copy(routeAltitudeM = 1.0)), 1e-9)
        val low = config.copy(routeAltitudeM = 30.0)
        assertEquals(RectangleMissionPlanner.stripSpacingMeters(low) * 0.45, WpmlWriter.turnDampingDist(low), 1e-9)
    }
}
