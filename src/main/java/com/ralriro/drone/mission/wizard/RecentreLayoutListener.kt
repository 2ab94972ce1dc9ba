package com.ralriro.drone.mission.wizard

import android.view.View
import com.ralriro.drone.mission.GeoPoint
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

/** Moves the camera to the point once, on the next layout, then unregisters itself. */
class RecentreLayoutListener(
    private val map: MapboxMap,
    private val point: GeoPoint,
    private val zoom: Double,
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int,
    ) {
        // Unregistered before moving, so only the first layout change moves the camera; later
        // layouts leave it alone.
        v.removeOnLayoutChangeListener(this)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.lat, point.lon), zoom))
    }
}
