/*
 * Runs a saved survey plan end to end through FlightActivity and the service's MissionController,
 * and also covers the controller's own failure paths. The first test saves a plan, connects and
 * pairs, and sets location, battery and four pre-flight error keys. It then walks through the
 * start gate, the KMZ upload and execution. Next come pauses from the button and from phone stop
 * messages, an auto-resume countdown taken from takeoverTimerSec, a phone resume and an abort.
 * State is read from controller.state, the overlay views and the JSON sent to the phone. The
 * second test runs with no aircraft and collects error messages through a listener.
 */
package com.ralriro.drone

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.mapbox.mapboxsdk.maps.MapView
import com.ralriro.drone.mission.GeoPoint
import com.ralriro.drone.mission.MissionConfig
import com.ralriro.drone.mission.MissionController
import com.ralriro.drone.mission.MissionState
import com.ralriro.drone.mission.MissionStore
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class PlannedFlightTest : AppTest() {

    @Test
    fun gateUploadStartPauseResumePhoneStopWithCountdownAndAbort() {
        // A takeoverTimerSec of 5 later drives the Auto-resume in 5s countdown and the
        // takeoverTimerSec field sent to the phone.
        val plan = MissionConfig(
            name = "North field", corner1 = GeoPoint(-33.900, 18.400), corner2 = GeoPoint(-33.905, 18.406), takeoverTimerSec = 5,
        )
        MissionStore(app).save(plan)
        connectAircraft()
        idle(3_000)
        val phone = pairPhone()
        val here = LocationCoordinate2D(-33.9, 18.4)
        put(FlightControllerKey.KeyAircraftLocation, here)
        put(BatteryKey.KeyChargeRemainingInPercent, 90)
        // With these four flags false, the later put of KeyHomeLocation is the only change between
        // the disabled and the enabled start button.
        listOf(FlightControllerKey.KeyESCHasError, FlightControllerKey.KeyNoPropellerInstalled,
            FlightControllerKey.KeyCompassHasError, FlightControllerKey.KeyIMUPreheating).forEach { put(it, false) }

        // EXTRA_MISSION_ID tells FlightActivity which stored plan to load, and the mission overlay
        // is expected to appear for it.
        val intent = Intent(app, FlightActivity::class.java).putExtra(FlightActivity.EXTRA_MISSION_ID, plan.id)
        val f = Robolectric.buildActivity(FlightActivity::class.java, intent).setup().get()
        idle()
        val controller = service.missionController
        val primary = f.findViewById<TextView>(R.id.btnMissionPrimary)
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.missionOverlay).visibility)
        assertEquals("START FLIGHT", primary.text.toString())
        // Two polylines are expected on the map for the loaded plan.
        assertEquals(2, f.findViewById<MapView>(R.id.mapView).map.polylines.size)

        tap(primary)
        confirm()
        val start = f.findViewById<TextView>(R.id.btnPreflightStart)
        assertEquals("Start planned flight", start.text.toString())
        // No home point yet: the gate holds the start.
        assertFalse(start.isEnabled)
        put(FlightControllerKey.KeyHomeLocation, here)
        idle()
        assertTrue(start.isEnabled)
        // Tapping start is expected to do three things with no idle in between: write the KMZ
        // under the missions_kmz external files directory, move the controller to EXECUTING, and
        // stamp lastFlownAtMs in the store.
        tap(start)

        assertTrue(File(f.getExternalFilesDir("missions_kmz"), "${plan.id}.kmz").length() > 0)
        assertEquals(MissionState.EXECUTING, controller.state)
        assertNotNull(MissionStore(app).load(plan.id)!!.lastFlownAtMs)
        waitFor { phone.texts.any { it.contains("mission_config") } }
        val config = JSONObject(phone.texts.first { it.contains("mission_config") })
        // The plan sets no camera, so thermal reflects MissionConfig's default.
        assertEquals("thermal", config.getString("camera"))
        assertEquals(5, config.getInt("takeoverTimerSec"))
        assertEquals("WAYPOINT_EXECUTING", config.getString("missionState"))
        // After two seconds of execution, the progress text is expected to have reached the second
        // waypoint.
        idle(2_000)
        assertTrue(f.findViewById<TextView>(R.id.tvMissionProgress).text.startsWith("Waypoint 2 / "))

        // The primary button toggles. In EXECUTING it pauses to PAUSED_DETECTION and then reads
        // RESUME; a second tap returns the controller to EXECUTING.
        tap(primary) // pause
        assertEquals(MissionState.PAUSED_DETECTION, controller.state)
        assertEquals("RESUME", primary.text.toString())
        tap(primary)
        assertEquals(MissionState.EXECUTING, controller.state)

        // A stop that carries a position pauses the mission and starts the takeover countdown.
        // Idling 6 s, which is past the 5 s timer, must resume the mission on its own.
        phone.broadcast("""{"type":"stop","lat":-33.9,"lng":18.4,"alt":80}""")
        waitFor { controller.state == MissionState.PAUSED_DETECTION }
        idle()
        assertEquals("Auto-resume in 5s", f.findViewById<TextView>(R.id.tvMissionProgress).text.toString())
        idle(6_000)
        assertEquals(MissionState.EXECUTING, controller.state)

        // A bare stop also pauses the mission; the resume message then returns it to EXECUTING
        // within the waitFor.
        phone.broadcast("""{"type":"stop"}""")
        waitFor { controller.state == MissionState.PAUSED_DETECTION }
        phone.broadcast("""{"type":"resume"}""")
        waitFor { controller.state == MissionState.EXECUTING }

        // Abort asks for confirmation and puts the controller straight back to IDLE, with the
        // state label reading Ready.
        tap(f.findViewById(R.id.btnMissionAbort))
        confirm()
        assertEquals(MissionState.IDLE, controller.state)
        assertEquals("Ready", f.findViewById<TextView>(R.id.tvMissionState).text.toString())
    }

    @Test
    fun missionRefusesATinyAreaAndCannotUploadWithoutTheAircraft() {
        idle(3_000)
        val controller = service.missionController
        val errors = mutableListOf<String>()
        // Only onError is overridden. Messages are appended in order, so errors.last() is always
        // the latest one.
        controller.listener = object : MissionController.Listener {
            override fun onError(message: String) { errors += message }
        }
        // Identical corners give a zero-size area, which planning rejects before any upload is
        // tried.
        controller.prepareAndStart(MissionConfig(corner1 = GeoPoint(-33.9, 18.4), corner2 = GeoPoint(-33.9, 18.4)))
        idle()
        assertEquals(MissionState.FAILED, controller.state)
        assertEquals("Survey area too small to plan any strips", errors.last())

        // A valid rectangle plans fine here, but the upload fails because connectAircraft was
        // never called in this test.
        controller.prepareAndStart(MissionConfig(corner1 = GeoPoint(-33.9, 18.4), corner2 = GeoPoint(-33.905, 18.406)))
        idle()
        assertEquals(MissionState.FAILED, controller.state)
        assertEquals("Upload failed: Aircraft not connected", errors.last())
    }
}
