// Stand-in for MapLibre Android's map view and map: a plain background view; the style, markers,
// lines and camera the app sets are kept as state and can be read back.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.annotations.Polyline
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapboxMap)
}

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val map = MapboxMap(this)

    init {
        setBackgroundColor(Color.rgb(0x2E, 0x3B, 0x2C))
    }

    /** A finger lifted on the map is a map click at that point. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Drags also end in a click here, and touch never pans or zooms the camera, unlike
        // MapLibre's gesture handling.
        if (event.action == MotionEvent.ACTION_UP) map.click(map.projection.fromScreenLocation(PointF(event.x, event.y)))
        return true
    }

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
    /**
     * These lifecycle calls do nothing in this stub, while MapLibre's view starts, pauses and
     * releases its renderer through them.
     */
    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onSaveInstanceState(outState: Bundle) = Unit
    fun onLowMemory() = Unit
    fun onDestroy() = Unit
}

class Style(val json: String) {
    class Builder {
        var json = ""
        fun fromJson(json: String) = apply { this.json = json }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}

class UiSettings {
    var isLogoEnabled = true
    var isAttributionEnabled = true
    var isCompassEnabled = true
}

/** Screen pixels to map points about the camera target (Web-Mercator scale, no rotation). */
class Projection(private val map: MapboxMap, private val view: MapView) {
    fun fromScreenLocation(point: PointF): LatLng {
        val target = map.cameraPosition.target
        val degPerPx = 360.0 / (256.0 * Math.pow(2.0, map.cameraPosition.zoom))
        return LatLng(
            target.latitude - (point.y - view.height / 2.0) * degPerPx * Math.cos(Math.toRadians(target.latitude)),
            target.longitude + (point.x - view.width / 2.0) * degPerPx,
        )
    }
}

fun interface OnMapClickListener {
    fun onMapClick(point: LatLng): Boolean
}

class MapboxMap(private val view: MapView) {
    val uiSettings = UiSettings()
    val projection = Projection(this, view)
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 1.0)
        private set
    private val clickListeners = mutableListOf<OnMapClickListener>()

    /**
     * The callback runs at once inside this call, while MapLibre calls it only after the style has
     * finished loading.
     */
    fun setStyle(builder: Style.Builder, loaded: Style.OnStyleLoaded) {
        val s = Style(builder.json)
        style = s
        loaded.onStyleLoaded(s)
    }

    fun addMarker(options: MarkerOptions) = Marker(options.position!!, options.icon).also { markers += it }
    fun removeMarker(marker: Marker) { markers -= marker }
    fun addPolyline(options: PolylineOptions) =
        Polyline(options.points.toList(), options.color, options.width).also { polylines += it }

    fun clear() {
        markers.clear()
        polylines.clear()
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.positionFor(this)
    }

    /**
     * The duration is ignored, so the camera jumps at once instead of animating as in MapLibre.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    /** Null while the view has no room left inside the padding. */
    fun getCameraForLatLngBounds(bounds: LatLngBounds, padding: IntArray): CameraPosition? {
        val w = view.width - padding[0] - padding[2]
        val h = view.height - padding[1] - padding[3]
        return if (w <= 0 || h <= 0) null else CameraUpdateFactory.fit(bounds, w, h)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    /** A tap on the map at [point], as the renderer would report it. */
    fun click(point: LatLng) = clickListeners.forEach { it.onMapClick(point) }
}
