/*
 * Fits the review map camera to a bounding box, with equal padding on all sides, in repeated
 * passes on the review map view's queue. A pass moves the camera only once the view has a nonzero
 * size.
 */
package com.ralriro.drone.mission.wizard

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap

/** Re-fits the review map camera to the bounds every 80 ms, 12 times in all. */
class FitReviewCameraRunnable(
    private val activity: WizardActivity,
    private val map: MapboxMap,
    private val bounds: LatLngBounds,
    private val pad: Int,
) : Runnable {

    /**
     * Counts every pass, including passes skipped because the view still has zero size.
     */
    private var attempts = 0

    override fun run() {
        attempts++
        if (activity.reviewMapView.width > 0 && activity.reviewMapView.height > 0) {
            // Any exception from the fit calculation becomes null, so that pass leaves the camera
            // unchanged.
            val cam: CameraPosition? = runCatching {
                map.getCameraForLatLngBounds(bounds, intArrayOf(pad, pad, pad, pad))
            }.getOrNull()
            if (cam != null) map.moveCamera(CameraUpdateFactory.newCameraPosition(cam))
        }
        // Passes 1 to 11 reschedule themselves. The 12th stops and clears the activity's
        // reviewFitRunnable.
        if (attempts < 12) activity.reviewMapView.postDelayed(this, 80L)
        else activity.reviewFitRunnable = null
    }
}
