// Stand-in for MapLibre Android's camera: positions are computed and kept, nothing is drawn.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import kotlin.math.ln
import kotlin.math.min

data class CameraPosition(val target: LatLng, val zoom: Double)

/** Turns the map's current size into the camera position to move to. */
fun interface CameraUpdate {
    fun positionFor(map: MapboxMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double) = CameraUpdate { CameraPosition(target, zoom) }

    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        map.getCameraForLatLngBounds(bounds, intArrayOf(padding, padding, padding, padding))
            ?: throw IllegalStateException("Map has no size yet")
    }

    /** Web-Mercator zoom that fits [span] degrees into [px] pixels of 256-pixel tiles. */
    internal fun zoomFor(span: Double, px: Int, full: Double): Double =
        if (span <= 0.0) 20.0 else min(20.0, ln(px * full / (256.0 * span)) / ln(2.0))

    internal fun fit(bounds: LatLngBounds, width: Int, height: Int) = CameraPosition(
        bounds.center,
        min(zoomFor(bounds.east - bounds.west, width, 360.0), zoomFor(bounds.north - bounds.south, height, 170.0)),
    )
}
