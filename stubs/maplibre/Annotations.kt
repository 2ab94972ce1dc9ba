// Stand-in for MapLibre Android's annotations: markers and lines kept as state, not drawn.
package com.mapbox.mapboxsdk.annotations

import android.content.Context
import android.graphics.Bitmap
import com.mapbox.mapboxsdk.geometry.LatLng

class Icon(val bitmap: Bitmap)

class IconFactory private constructor() {
    fun fromBitmap(bitmap: Bitmap) = Icon(bitmap)

    companion object {
        // This stub ignores the context and builds a new factory on every call, unlike MapLibre,
        // which keeps one shared instance.
        @JvmStatic
        fun getInstance(context: Context) = IconFactory()
    }
}

class MarkerOptions {
    var position: LatLng? = null
    var icon: Icon? = null

    fun position(position: LatLng) = apply { this.position = position }
    fun icon(icon: Icon) = apply { this.icon = icon }
}

class Marker(val position: LatLng, val icon: Icon?)

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0
    var width = 1f

    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}

class Polyline(val points: List<LatLng>, val color: Int, val width: Float)
