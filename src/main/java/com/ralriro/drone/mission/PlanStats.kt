package com.ralriro.drone.mission

/**
 * A plan's computed shape, cached next to its config on disk so the library can show
 * waypoints/route/estimate/batteries instantly without re-running the planner per file.
 * Only this small fingerprinted summary is persisted; the path itself stays derived.
 *
 * The [fingerprint] is a canonical string over the inputs the waypoint generator consumes
 * (including [MissionConfig.camera]). A cached entry is trusted only while its fingerprint
 * matches the file's config, so the cache can never display stats for a different path; any
 * geometry edit made outside the store simply triggers a recompute on the next load.
 */
data class PlanStats(
    val waypoints: Int,
    val routeMeters: Double,
    val estimateSec: Double,
    val batteries: Int,
    val areaSquareMeters: Double,
    val fingerprint: String,
) {
    /**
     * For example, 2500 m gives 2.5 km.
     */
    val routeKm: Double get() = routeMeters / 1000.0
    /**
     * For example, 1800 s gives 30.0 min.
     */
    val estimateMin: Double get() = estimateSec / 60.0
    /**
     * For example, 10,000 m² gives 1.0 ha.
     */
    val areaHectares: Double get() = areaSquareMeters / 10_000.0

    companion object {
        /** Run the planner for [config] and return the cacheable summary. */
        fun compute(config: MissionConfig): PlanStats {
            // The planner runs once, and its waypoints feed the count, the length and the
            // estimate.
            val waypoints = RectangleMissionPlanner.planWaypoints(config)
            val estimateSec = RectangleMissionPlanner.estimateFlightSec(config, waypoints)
            return PlanStats(
                waypoints = waypoints.size,
                routeMeters = RectangleMissionPlanner.routeLengthMeters(waypoints),
                estimateSec = estimateSec,
                batteries = RectangleMissionPlanner.batteriesNeeded(estimateSec),
                areaSquareMeters = RectangleMissionPlanner.rectAreaSquareMeters(
                    config.corner1,
                    config.corner2,
                ),
                fingerprint = fingerprintOf(config),
            )
        }

        /**
         * Canonical identity of the generator inputs. Enum NAMES, not ordinals — reordering
         * an enum must not silently invalidate the library. Doubles go through [toString].
         */
        fun fingerprintOf(c: MissionConfig): String = listOf(
            c.corner1.lat, c.corner1.lon,
            c.corner2.lat, c.corner2.lon,
            c.camera.name,
            c.routeAltitudeM,
            c.takeoffAltitudeM,
            c.speedMs,
            c.overlapFraction,
            c.courseAngleDeg,
        ).joinToString("|")

        /** True when a cached [stats] block still describes [config]'s generator inputs. */
        fun isFresh(stats: PlanStats?, config: MissionConfig): Boolean =
            stats != null && stats.fingerprint == fingerprintOf(config)
    }
}
