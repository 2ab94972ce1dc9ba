/*
 * Checks when cached PlanStats still count as fresh. Renaming, changing timestamps or changing the
 * RTH altitude leaves them fresh. A camera, corner or course-angle change makes them stale, and so
 * does having no cache.
 */
package com.ralriro.drone.mission

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlanStatsTest {

    private val config = MissionConfig(corner1 = GeoPoint(-33.9, 18.4), corner2 = GeoPoint(-33.905, 18.406))

    @Test
    fun cachedStatsStayFreshOnlyForTheSameRouteInputs() {
        val stats = PlanStats.compute(config)
        // All the fields outside the route inputs are changed in this one copy, and the stats must
        // still be fresh.
        assertTrue(PlanStats.isFresh(stats, config.copy(name = "Renamed", updatedAtMs = 1L, lastFlownAtMs = 2L, rthAltitudeM = 150.0)))
        assertFalse(PlanStats.isFresh(stats, config.copy(camera = CameraChoice.WIDE)))
        assertFalse(PlanStats.isFresh(stats, config.copy(corner2 = GeoPoint(-33.906, 18.406))))
        assertFalse(PlanStats.isFresh(stats, config.copy(courseAngleDeg = 0.0)))
        assertFalse(PlanStats.isFresh(null, config))
    }
}
