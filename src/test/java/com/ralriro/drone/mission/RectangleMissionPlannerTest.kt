/*
 * Tests RectangleMissionPlanner on a rectangle spanning 0.005° of latitude and 0.01° of longitude.
 * It checks serpentine waypoint pairs per strip, clipping of a slanted course, the distance and
 * area helpers, the flight-time estimate and the battery count. inside() accepts a point within
 * the rectangle's bounds widened by 1e-9° to absorb rounding.
 */
package com.ralriro.drone.mission

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.max
import kotlin.math.min

class RectangleMissionPlannerTest {

    private val a = GeoPoint(-33.900, 18.400)
    private val b = GeoPoint(-33.905, 18.410)
    private val config = MissionConfig(corner1 = a, corner2 = b)

    private fun inside(p: GeoPoint) = p.lat in (min(a.lat, b.lat) - 1e-9)..(max(a.lat, b.lat) + 1e-9) &&
        p.lon in (min(a.lon, b.lon) - 1e-9)..(max(a.lon, b.lon) + 1e-9)

    @Test
    fun serpentineStripsAlongTheLongerSideStayInsideTheRectangle() {
        val wps = RectangleMissionPlanner.planWaypoints(config)
        val (w, h) = RectangleMissionPlanner.rectSizeMeters(a, b)
        // Wider than tall: strips run east–west, spaced by the swath less the overlap.
        assertTrue(w > h)
        // Waypoints come in pairs, a start and an end for each strip.
        val strips = wps.size / 2
        assertEquals(0, wps.size % 2)
        // Strips start half a spacing in from the south edge (planner frame: 111 320 m per degree).
        val spacing = RectangleMissionPlanner.stripSpacingMeters(config)
        // For example, the 0.005° height is 556.6 m. Strips start at spacing / 2 and repeat every
        // spacing, so the count is floor((556.6 − spacing / 2) / spacing) + 1.
        assertEquals(((0.005 * 111_320 - spacing / 2) / spacing).toInt() + 1, strips)
        wps.chunked(2).forEach { (p0, p1) -> assertEquals(p0.lat, p1.lat, 1e-9) }
        // Directions alternate: the first strip runs west to east, and the second runs back east
        // to west.
        assertTrue(wps[1].lon > wps[0].lon)
        assertTrue(wps[3].lon < wps[2].lon)
        assertTrue(wps.all(::inside))
    }

    @Test
    fun slantedCourseIsClippedToTheRectangle() {
        val wps = RectangleMissionPlanner.planWaypoints(config.copy(courseAngleDeg = 45.0))
        assertTrue(wps.size >= 4)
        // At 45° the strips run diagonally, yet every waypoint must still fall within the corners.
        assertTrue(wps.all(::inside))
    }

    @Test
    fun lengthsEstimateAndBatteries() {
        // By haversine, one degree of latitude is about 111 195 m, against the 111 320 m per
        // degree the planner uses for strips.
        assertEquals(111_195.0, RectangleMissionPlanner.haversineMeters(GeoPoint(0.0, 0.0), GeoPoint(1.0, 0.0)), 1.0)
        val route = listOf(GeoPoint(0.0, 0.0), GeoPoint(0.001, 0.0), GeoPoint(0.001, 0.001))
        // Two legs of 0.001° each, about 111.2 m apiece; a single point has a route length of
        // zero.
        assertEquals(2 * 111.195, RectangleMissionPlanner.routeLengthMeters(route), 0.1)
        assertEquals(0.0, RectangleMissionPlanner.routeLengthMeters(route.take(1)), 0.0)
        val (w, h) = RectangleMissionPlanner.rectSizeMeters(a, b)
        // The area is the same whichever corner is given first.
        assertEquals(w * h, RectangleMissionPlanner.rectAreaSquareMeters(b, a), 1e-6)
        // 4 waypoints: 1 turn (3 s), climb (30 + 80) / 2.5 = 44 s, transit 25 s, cruise 600 m at 6 m/s.
        val square = listOf(GeoPoint(0.0, 0.0), GeoPoint(0.0, 0.0), GeoPoint(0.0, 0.0), GeoPoint(0.0, 600 / 111_195.0))
        // The 100 s term is 600 m at 6 m/s; the three identical points add no distance.
        assertEquals(100.0 + 3 + 44 + 25, RectangleMissionPlanner.estimateFlightSec(config, square), 0.1)
        assertEquals(1, RectangleMissionPlanner.batteriesNeeded(0.0))
        // 35 minutes, or 2 100 s, is the most that one battery covers; one second more needs two.
        assertEquals(1, RectangleMissionPlanner.batteriesNeeded(35 * 60.0))
        assertEquals(2, RectangleMissionPlanner.batteriesNeeded(35 * 60.0 + 1))
    }
}
