package com.ralriro.drone.mission

import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Generates a boustrophedon lawn-mower survey over an axis-aligned ground rectangle.
 *
 *  * Local metric frame about the rect centre:
 *    x = (lon − cLon)·111320·cos(cLat), y = (lat − cLat)·111320.
 *  * Ground footprint (camera looking straight down):
 *    `swath = 2·AGL·tan(hFov/2)` where AGL = route altitude.
 *  * Strips are spaced `swath·(1−overlap)` apart (at least 1 m), the first one half a spacing
 *    in from the edge of the rotated span; each strip is clipped to the rectangle.
 *  * Serpentine order = strip by perpendicular offset; alternate direction.
 *  * Without a course angle: east–west side at least as long as north–south ⇒ 90° course, else 0°.
 */
object RectangleMissionPlanner {

    private const val CLIMB_RATE_MS = 2.5
    private const val M_PER_DEG_LAT = 111_320.0
    private const val TRANSIT_OVERHEAD_SEC = 25.0
    private const val TURN_PENALTY_SEC = 3.0

    fun swathMeters(config: MissionConfig) =
        2.0 * config.routeAltitudeM *
            tan(Math.toRadians(config.camera.horizontalFovDeg / 2.0))

    /** Spacing between adjacent serpentine strips (perpendicular), ≥ 1 m. */
    fun stripSpacingMeters(config: MissionConfig): Double =
        (swathMeters(config) * (1.0 - config.overlapFraction)).coerceAtLeast(1.0)

    fun planWaypoints(config: MissionConfig): List<GeoPoint> {
        val c1 = config.corner1
        val c2 = config.corner2
        val minLat = min(c1.lat, c2.lat); val maxLat = max(c1.lat, c2.lat)
        val minLon = min(c1.lon, c2.lon); val maxLon = max(c1.lon, c2.lon)
        val centerLat = (minLat + maxLat) / 2.0
        val centerLon = (minLon + maxLon) / 2.0
        val mLon = M_PER_DEG_LAT * cos(Math.toRadians(centerLat))
        // Cos is zero at the poles, where longitudes could not be converted back.
        if (mLon <= 0.0) return emptyList()

        val xmin = (minLon - centerLon) * mLon; val xmax = (maxLon - centerLon) * mLon
        val ymin = (minLat - centerLat) * M_PER_DEG_LAT; val ymax = (maxLat - centerLat) * M_PER_DEG_LAT
        val horiz = xmax - xmin
        val vert = ymax - ymin

        // Basis: strips run `level`, advance `cross`.
        val spacing = stripSpacingMeters(config)
        // At 90° strips run east–west, so they follow the longer side and fewer strips are needed.
        val courseDeg = config.courseAngleDeg ?: if (horiz >= vert) 90.0 else 0.0
        val a = Math.toRadians(courseDeg)
        // Course is measured clockwise from north. Cross is level turned 90° clockwise, so the two
        // are orthogonal unit vectors and level·l + cross·c maps back to (east, north).
        val level = doubleArrayOf(sin(a), cos(a))       // (east, north)
        val cross = doubleArrayOf(cos(a), -sin(a))

        // Rectangle corners in projected metres.
        val corners = listOf(
            doubleArrayOf(xmin, ymin), doubleArrayOf(xmax, ymin),
            doubleArrayOf(xmax, ymax), doubleArrayOf(xmin, ymax),
        )
        fun dot(v: DoubleArray, b: DoubleArray) = v[0] * b[0] + v[1] * b[1]
        // Projecting all four corners gives the rectangle's extent in the rotated frame for any
        // course.
        val levelProj = corners.map { dot(it, level) }
        val crossProj = corners.map { dot(it, cross) }
        val lMin = levelProj.min(); val lMax = levelProj.max()
        val cMin = crossProj.min(); val cMax = crossProj.max()

        val pts = mutableListOf<GeoPoint>()
        var idx = 0
        // The first strip sits half a spacing in. Example: cMin −50, cMax 50 and spacing 20 give
        // offsets −40, −20, 0, 20 and 40; the next offset, 60, exceeds cMax and ends the loop.
        var off = cMin + spacing / 2.0
        while (off <= cMax) {
            // Both ends span the full rotated extent, which overshoots the rectangle at any course
            // not aligned with its sides. clipToRect trims each strip back to the boundary.
            val p0 = doubleArrayOf(level[0] * lMin + cross[0] * off, level[1] * lMin + cross[1] * off)
            val p1 = doubleArrayOf(level[0] * lMax + cross[0] * off, level[1] * lMax + cross[1] * off)
            val clipped = clipToRect(p0, p1, xmin, xmax, ymin, ymax)
            if (clipped != null) {
                val (a0, a1) = clipped
                val ordered = if (idx % 2 == 0) listOf(a0, a1) else listOf(a1, a0)
                for (v in ordered) {
                    // Inverse of the projection: y gives latitude and x gives longitude.
                    pts += GeoPoint(centerLat + v[1] / M_PER_DEG_LAT, centerLon + v[0] / mLon)
                }
                // Only strips that survive the clip are counted, so direction alternates between
                // consecutive emitted strips.
                idx++
            }
            off += spacing
        }
        return pts
    }

    /** Total flight sec = cruise time + per-turn penalty + ascent/descend + transit overhead. */
    fun estimateFlightSec(
        config: MissionConfig,
        wps: List<GeoPoint> = planWaypoints(config),
    ): Double {
        val distM = routeLengthMeters(wps)
        // Speeds at or below 0.1 m/s add no cruise time instead of dividing by a near-zero value.
        val cruise = if (config.speedMs > 0.1) distM / config.speedMs else 0.0
        // Each strip has two waypoints, with one turn between strips. Example: 10 waypoints give 4
        // turns, or 12 s.
        val turns = (wps.size / 2 - 1).coerceAtLeast(0) * TURN_PENALTY_SEC
        // Example: a 30 m takeoff plus a 60 m route at 2.5 m/s adds 36 s.
        val climb = (config.takeoffAltitudeM + config.routeAltitudeM) / CLIMB_RATE_MS
        return cruise + turns + climb + TRANSIT_OVERHEAD_SEC
    }

    /** Bounding-rect ground area in m². */
    fun rectAreaSquareMeters(a: GeoPoint, b: GeoPoint): Double {
        val (widthM, heightM) = rectSizeMeters(a, b)
        return widthM * heightM
    }

    /** Ground width × height in metres using haversine edges (east–west, north–south). */
    fun rectSizeMeters(a: GeoPoint, b: GeoPoint): Pair<Double, Double> {
        val minLat = min(a.lat, b.lat); val maxLat = max(a.lat, b.lat)
        val minLon = min(a.lon, b.lon); val maxLon = max(a.lon, b.lon)
        val anchor = GeoPoint(maxLat, minLon)
        // Width runs along the maxLat edge and height along the minLon edge, both measured from
        // the north-west corner.
        val widthM = haversineMeters(anchor, GeoPoint(maxLat, maxLon))
        val heightM = haversineMeters(anchor, GeoPoint(minLat, minLon))
        return widthM to heightM
    }

    const val USABLE_ENDURANCE_MIN = 35.0

    /** Batteries to schedule for a given flight time, at least 1. */
    fun batteriesNeeded(sec: Double): Int =
        ceil(sec / 60.0 / USABLE_ENDURANCE_MIN).toInt().coerceAtLeast(1)

    /** Shortest distance between two points (m). */
    fun haversineMeters(a: GeoPoint, b: GeoPoint): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) *
            sin(dLon / 2) * sin(dLon / 2)
        return r * 2 * atan2(sqrt(h), sqrt(1 - h))
    }

    fun routeLengthMeters(wps: List<GeoPoint>): Double {
        var total = 0.0
        // Fewer than two waypoints give 0.
        for (i in 1 until wps.size) {
            total += haversineMeters(wps[i - 1], wps[i])
        }
        return total
    }

    /**
     * Liang-Barsky clip of segment P0→P1 against [xmin,xmax]×[ymin,ymax].
     * Returns null if fully outside.
     */
    private fun clipToRect(
        p0: DoubleArray, p1: DoubleArray,
        xmin: Double, xmax: Double, ymin: Double, ymax: Double,
    ): Pair<DoubleArray, DoubleArray>? {
        val dx = p1[0] - p0[0]; val dy = p1[1] - p0[1]
        var t0 = 0.0; var t1 = 1.0
        fun clip(p: Double, q: Double): Boolean {
            // A p of zero means the segment is parallel to this edge, so it is kept only when it
            // lies on the inner side.
            if (p == 0.0) return q >= 0.0
            val r = q / p
            // Negative p enters the slab and can only raise t0, while positive p leaves it and can
            // only lower t1. If t0 would pass t1, the segment is rejected.
            if (p < 0.0) { if (r > t1) return false; if (r > t0) t0 = r }
            else { if (r < t0) return false; if (r < t1) t1 = r }
            return true
        }
        if (!(clip(-dx, p0[0] - xmin) && clip(dx, xmax - p0[0])
                && clip(-dy, p0[1] - ymin) && clip(dy, ymax - p0[1]))
        ) return null
        // With t0 = 0 and t1 = 1 the segment comes back unchanged.
        return doubleArrayOf(p0[0] + t0 * dx, p0[1] + t0 * dy) to
            doubleArrayOf(p0[0] + t1 * dx, p0[1] + t1 * dy)
    }
}
