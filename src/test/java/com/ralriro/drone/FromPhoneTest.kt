/*
 * Drives the flight screen from a paired phone: JSON messages broadcast by the phone must show a
 * detection alert on FlightActivity, switch the camera's video stream source, and turn off
 * detection display during manual flight. Each test connects the aircraft and idles for 3 000 ms
 * before pairing, so the phone link exists before any broadcast. Alerts are checked through the
 * activity's views and view model, and commands through the camera key value, the service flag and
 * the shared preferences file.
 */
package com.ralriro.drone

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ralriro.drone.model.DetectionEvent
import com.ralriro.drone.ui.DetectionAlertView
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

class FromPhoneTest : AppTest() {

    @Test
    fun detectionReachesTheFlightAlertUntilMuted() {
        connectAircraft()
        idle(3_000)
        val phone = pairPhone()
        val flight = Robolectric.buildActivity(FlightActivity::class.java).setup().get()
        idle()
        phone.broadcast("""{"type":"detection","species":"cattle","confidence":0.93}""")
        waitFor { flight.findViewById<View>(R.id.detectionAlert).visibility == View.VISIBLE }
        assertEquals("Cattle", flight.findViewById<TextView>(R.id.tvAlertSpecies).text.toString())
        // A confidence of 0.93 is expected to appear as the percentage 93 with the label
        // Confident.
        assertEquals("Confident (93%)", flight.findViewById<TextView>(R.id.tvAlertConfidence).text.toString())

        // A detection during the dismiss fade keeps the alert up.
        val alert = flight.findViewById<DetectionAlertView>(R.id.detectionAlert)
        // show is called before any idle, so it lands while the dismiss is still in progress;
        // after a second the alert must still be visible.
        flight.findViewById<View>(R.id.btnAlertDismiss).performClick()
        alert.show(DetectionEvent("goat", 0.8f))
        idle(1_000)
        assertEquals(View.VISIBLE, alert.visibility)

        // After muting, the sheep detection at 0.6 must still reach the view model's
        // latestDetection while the alert stays hidden. Waiting on the view model first makes sure
        // the message was handled before visibility is checked.
        tap(flight.findViewById(R.id.btnMute))
        idle(1_000)
        phone.broadcast("""{"type":"detection","species":"sheep","confidence":0.6}""")
        waitFor { flight.viewModel.latestDetection.value?.species == "sheep" }
        assertEquals(View.GONE, flight.findViewById<View>(R.id.detectionAlert).visibility)
    }

    @Test
    fun switchCameraAndDetectionDisplayCommands() {
        connectAircraft()
        idle(3_000)
        val phone = pairPhone()
        // Reads the stream source key on each call, so every waitFor poll sees the current value.
        val lens = { value(CameraKey.KeyCameraVideoStreamSource) }
        // The phone's source names map as rgb to WIDE_CAMERA, zoom to ZOOM_CAMERA and ir to
        // INFRARED_CAMERA.
        phone.broadcast("""{"type":"switch_camera","source":"rgb"}""")
        waitFor { lens() == CameraVideoStreamSourceType.WIDE_CAMERA }
        phone.broadcast("""{"type":"switch_camera","source":"zoom"}""")
        waitFor { lens() == CameraVideoStreamSourceType.ZOOM_CAMERA }
        phone.broadcast("""{"type":"switch_camera","source":"ir"}""")
        waitFor { lens() == CameraVideoStreamSourceType.INFRARED_CAMERA }

        // Disabling must clear the service flag and also persist false under
        // detection_display_manual in dca_detection_prefs. The default of true passed to
        // getBoolean makes the assertion fail if the key was never written.
        phone.broadcast("""{"type":"detection_display","enabled":false}""")
        waitFor { !service.detectionDisplayDuringManual }
        assertFalse(app.getSharedPreferences("dca_detection_prefs", Context.MODE_PRIVATE).getBoolean("detection_display_manual", true))
    }
}
