/*
 * Tests the free-flight screen against aircraft values written through KeyManager. The status bar,
 * compass, map and ticker follow telemetry; the snapshot button writes a file; the lens toggle and
 * remote-controller buttons change the video source. Return home and emergency landing go through
 * confirm dialogs, and the preflight checklist's fix buttons change aircraft and service settings.
 * Every test opens the screen through flightScreen, which starts FlightActivity from the intent
 * the home screen produced, so the screen sees the same lifecycle order as in the app.
 */
package com.ralriro.drone

import android.graphics.SurfaceTexture
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.ralriro.drone.firstrun.FirstRunStep
import com.ralriro.drone.firstrun.FirstRunStore
import com.ralriro.drone.ui.CameraFeedView
import com.ralriro.drone.ui.CompassArcView
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.camera.ThermalPalette
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.remotecontroller.RcCustomButtonHardwareStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class FreeFlightTest : AppTest() {

    private val here = LocationCoordinate2D(-33.9, 18.4)

    /** Opens the flight screen from home as the app does: home paused, flight set up, home stopped. */
    private fun flight(): FlightActivity = flightScreen().get()

    /**
     * Marking every first-run step done makes home open directly, without the welcome panels.
     * Three seconds of looper time let start-up finish before Free fly is tapped.
     */
    private fun flightScreen(): ActivityController<FlightActivity> {
        FirstRunStep.entries.forEach { FirstRunStore(app).markDone(it) }
        connectAircraft()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(3_000)
        tap(home.get().findViewById(R.id.btnFreeFly))
        home.pause()
        // Builds the flight screen from the intent home actually started, and stops home only
        // after the flight screen is set up, in the order Android uses.
        val f = Robolectric.buildActivity(FlightActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup()
        home.stop()
        idle()
        return f
    }

    private fun text(activity: FlightActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The fix button of the checklist row labelled [label]. */
    private fun fixOf(activity: FlightActivity, label: String): View =
        listOf(R.id.preflightColumnLeft, R.id.preflightColumnRight)
            .map { activity.findViewById<ViewGroup>(it) }
            .flatMap { column -> (0 until column.childCount).map { column.getChildAt(it) } }
            .first { it.findViewById<TextView>(R.id.tvPreflightLabel)?.text == label }
            .findViewById(R.id.btnPreflightFix)

    @Test
    fun statusBarCompassMapAndTickerFollowTelemetry() {
        val f = flight()
        put(FlightControllerKey.KeyAircraftLocation, here)
        put(FlightControllerKey.KeyCompassHeading, 90.0)
        put(BatteryKey.KeyChargeRemainingInPercent, 80)
        put(FlightControllerKey.KeyGPSSatelliteCount, 12)
        put(FlightControllerKey.KeyAltitude, 42.0)
        idle()
        // One idle after the writes is enough for every readout to show the new values.
        assertEquals("80%", text(f, R.id.tvBattery))
        assertEquals("42 m", text(f, R.id.tvAlt))
        assertEquals("12", text(f, R.id.tvGps))
        assertEquals("M4T", text(f, R.id.tvConnectedLabel))
        assertEquals(90f, f.findViewById<CompassArcView>(R.id.compassArc).heading)
        // The aircraft position should appear both as a marker and as the camera target.
        val map = f.findViewById<MapView>(R.id.mapView).map
        assertTrue(map.markers.any { it.position == LatLng(-33.9, 18.4) })
        assertEquals(LatLng(-33.9, 18.4), map.cameraPosition.target)
        assertEquals("-33.9000, 18.4000", text(f, R.id.tvTickerCoords))
    }

    @Test
    fun snapshotSavesTheShownFrame() {
        val f = flight()
        val feed = f.findViewById<CameraFeedView>(R.id.cameraFeed)
        // Gives the feed view a texture to draw into; the test then waits until getBitmap returns
        // a frame before tapping Snapshot.
        feed.setSurfaceTexture(SurfaceTexture(0))
        service.setSyntheticFeedEnabled(true)
        waitFor { feed.getBitmap() != null }
        tap(f.findViewById(R.id.btnSnapshot))
        // Exactly one non-empty file in the snapshots folder is expected after one tap.
        val saved = f.getExternalFilesDir("snapshots")!!.listFiles()!!
        assertEquals(1, saved.size)
        assertTrue(saved[0].length() > 0)
    }

    @Test
    fun lensToggleAndRcButtonsSwitchTheCamera() {
        val f = flight()
        val lens = { value(CameraKey.KeyCameraVideoStreamSource) }
        put(CameraKey.KeyCameraVideoStreamSource, CameraVideoStreamSourceType.INFRARED_CAMERA)
        idle()
        tap(f.findViewById(R.id.btnCameraToggleContainer))
        assertEquals(CameraVideoStreamSourceType.WIDE_CAMERA, lens())
        val cyan = ContextCompat.getColor(f, R.color.cyan)
        // The RGB tab is expected to be highlighted cyan once the wide lens is active.
        assertEquals(cyan, (f.findViewById<View>(R.id.tvCamRgb).background as ColorDrawable).color)

        put(RemoteControllerKey.KeyRcHardwareState, RcCustomButtonHardwareStatus(isC1Click = true))
        // A C1 press is expected to switch to infrared at once, with no idle needed.
        assertEquals(CameraVideoStreamSourceType.INFRARED_CAMERA, lens())
        // Writing the released state between presses makes the C3 press a separate change.
        put(RemoteControllerKey.KeyRcHardwareState, RcCustomButtonHardwareStatus())
        put(RemoteControllerKey.KeyRcHardwareState, RcCustomButtonHardwareStatus(isC3Click = true))
        assertEquals(CameraVideoStreamSourceType.ZOOM_CAMERA, lens())
        idle()
        // Zoom is expected to highlight the RGB tab as well, so the tab stays cyan.
        assertEquals(cyan, (f.findViewById<View>(R.id.tvCamRgb).background as ColorDrawable).color)
    }

    @Test
    fun returnHomeAndEmergencyLandingWithCancelReachTheAircraft() {
        val f = flight()
        tap(f.findViewById(R.id.btnRth))
        assertEquals("Return To Home", dialogTitle())
        // Confirming return home is expected to set the flight mode to GO_HOME and show it in the
        // mode readout.
        confirm()
        assertEquals("GO_HOME", value(FlightControllerKey.KeyFlightModeString))
        assertEquals("GO_HOME", text(f, R.id.tvMode))

        tap(f.findViewById(R.id.btnEmergencyStop))
        assertEquals("Emergency Landing", dialogTitle())
        confirm()
        // The landing state is checked after an altitude update and one second of looper time.
        put(FlightControllerKey.KeyAltitude, 10.0)
        idle(1_000)
        assertEquals(true, value(FlightControllerKey.KeyIsAutoLanding))
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.bannerEmergencyLanding).visibility)
        tap(f.findViewById(R.id.btnCancelEmergencyLanding))
        assertEquals(false, value(FlightControllerKey.KeyIsAutoLanding))
        assertEquals(View.GONE, f.findViewById<View>(R.id.bannerEmergencyLanding).visibility)
    }

    private fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun checklistOpensOnEntryAndItsFixesChangeTheAircraft() {
        // These values are written before the screen opens, so the checklist shown on entry sees
        // them.
        put(FlightControllerKey.KeyAircraftLocation, here)
        put(CameraKey.KeyThermalPalette, ThermalPalette.BLACK_HOT)
        put(CameraKey.KeyCameraVideoStreamSource, CameraVideoStreamSourceType.INFRARED_CAMERA)
        val f = flight()
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.preflightSheet).visibility)

        tap(fixOf(f, "Home point"))
        confirm()
        // The home-point fix sets home to the aircraft's current location and relabels its button
        // Change.
        assertEquals(here, value(FlightControllerKey.KeyHomeLocation))
        assertEquals("Change", (fixOf(f, "Home point") as TextView).text.toString())

        tap(fixOf(f, "Detections in free flight"))
        // This fix turns off the detection display during manual flight.
        assertFalse(service.detectionDisplayDuringManual)

        tap(fixOf(f, "Thermal colours"))
        // The thermal fix moves the palette from black-hot to white-hot.
        assertEquals(ThermalPalette.WHITE_HOT, value(CameraKey.KeyThermalPalette))
    }

    @Test
    fun checklistFollowsTheAircraftAfterTheHealthScreen() {
        val screen = flightScreen()
        tap(screen.get().findViewById(R.id.btnPreflightHms))
        // After the health screen, the flight screen goes through pause, stop, restart and resume.
        // A battery change made afterwards must still reach the strip, so telemetry updates keep
        // working after the restart.
        screen.pause().stop().restart().resume()
        idle()
        put(BatteryKey.KeyChargeRemainingInPercent, 80)
        idle()
        assertEquals("BAT 80%", text(screen.get(), R.id.tvStripBattery))
    }
}
