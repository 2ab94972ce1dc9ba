package com.ralriro.drone

import com.ralriro.drone.model.DetectionEvent

/**
 * Bridges [StreamService] detections into the live [FlightViewModel].
 */
internal class DetectionForwarder(private val activity: FlightActivity) :
    StreamService.MessageCallback {

    /**
     * Each event goes straight to the activity's view model, unfiltered.
     */
    override fun onDetectionReceived(event: DetectionEvent) {
        activity.viewModel.postDetection(event)
    }
}
