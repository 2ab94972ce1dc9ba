/*
 * Checks the demo panel opened from the home header. The simulator row refuses to act without a
 * connected aircraft and then turns simulation on. The feed row starts and stops synthetic frames,
 * and the script row delivers detections through the message callback.
 */
package com.ralriro.drone

import android.view.View
import com.ralriro.drone.model.DetectionEvent
import dji.v5.manager.aircraft.simulator.SimulatorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DemoPanelTest : AppTest() {

    @Test
    fun simulatorNeedsTheAircraftAndFeedAndScripterRun() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3_000)
        tap(main.findViewById(R.id.btnDemoHeader))
        val panel = ShadowDialog.getLatestDialog()
        val row = { id: Int -> panel.findViewById<View>(id) }

        // With no aircraft connected yet, the row only shows a toast and leaves the simulator off.
        tap(row(R.id.rowDemoSim))
        assertEquals("Connect the aircraft to use the simulator.", ShadowToast.getTextOfLatestToast())
        assertFalse(SimulatorManager.getInstance().isSimulatorEnabled())

        connectAircraft()
        tap(row(R.id.rowDemoSim))
        assertTrue(service.isSimulatorEnabled())
        assertTrue(service.simulatorEnabled)
        assertEquals(View.VISIBLE, row(R.id.tickDemoSim).visibility)

        var frames = 0
        service.cameraFeedCallback = object : StreamService.CameraFeedCallback {
            override fun onFeedFrame(data: ByteArray, offset: Int, width: Int, height: Int) { frames++ }
        }
        tap(row(R.id.rowDemoFeed))
        assertTrue(service.isSyntheticFeedActive)
        // Frames come from the app's own threads, so waitFor polls in real time instead of only
        // idling.
        waitFor { frames > 0 }
        tap(row(R.id.rowDemoFeed))
        assertFalse(service.isSyntheticFeedActive)

        val detections = mutableListOf<DetectionEvent>()
        service.messageCallback = object : StreamService.MessageCallback {
            override fun onDetectionReceived(event: DetectionEvent) { detections += event }
        }
        tap(row(R.id.rowDemoScript))
        assertTrue(service.isDemoScripterActive)
        waitFor { detections.isNotEmpty() }
        // The first scripted detection is expected to be cattle.
        assertEquals("cattle", detections.first().species)
    }
}
