// Stand-in for MapLibre Android's geometry types.
package com.mapbox.mapboxsdk.geometry

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    val center: LatLng get() = LatLng((south + north) / 2, (west + east) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng) = apply { points += point }

        // This stub builds bounds from a single point, while MapLibre throws when fewer than two
        // points were included.
        fun build() = LatLngBounds(
            points.minOf { it.latitude }, points.minOf { it.longitude },
            points.maxOf { it.latitude }, points.maxOf { it.longitude },
        )
    }
}
