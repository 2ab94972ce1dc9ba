/*
 * Walks through WizardActivity's steps (area on the map, route sliders, capture options and
 * review) and checks the plan it saves to MissionStore. This is done for a new plan and for an
 * edit of a stored one. Sliders are reached by position inside their step containers and set
 * directly. Tapping btnNext moves forward, and the tap on the review step saves the plan and
 * finishes the activity.
 */
package com.ralriro.drone

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.ralriro.drone.mission.CameraChoice
import com.ralriro.drone.mission.GeoPoint
import com.ralriro.drone.mission.MissionConfig
import com.ralriro.drone.mission.MissionStore
import com.ralriro.drone.mission.PlanStats
import com.ralriro.drone.mission.wizard.WizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class WizardTest : AppTest() {

    private val store get() = MissionStore(app)

    /**
     * Slider number index is taken as child 2 × index + 1, skipping the view before each slider;
     * for example, index 2 is child 5.
     */
    private fun slider(wizard: WizardActivity, container: Int, index: Int) =
        wizard.findViewById<LinearLayout>(container).getChildAt(index * 2 + 1) as SeekBar

    @Test
    fun planMadeStepByStepIsSavedWithItsValues() {
        val wizard = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        idle()
        val next = wizard.findViewById<TextView>(R.id.btnNext)
        // Next stays disabled until both corners are set on the map.
        assertFalse(next.isEnabled)
        val map = wizard.findViewById<MapView>(R.id.mapView).map
        // Each of the two map clicks sets one corner and drops one marker.
        map.click(LatLng(-33.900, 18.400))
        map.click(LatLng(-33.905, 18.406))
        idle()
        assertTrue(next.isEnabled)
        assertEquals(2, map.markers.size)

        tap(next)
        // Progress 8 works out to 60 m, which is checked later as routeAltitudeM.
        slider(wizard, R.id.routeContainer, 0).progress = 8 // 20 m + 8 × 5 m
        tap(next)
        val capture = wizard.findViewById<LinearLayout>(R.id.captureContainer)
        // Child 1 of the capture container is the camera row, and that row's child 1 is the Wide
        // option.
        tap((capture.getChildAt(1) as LinearLayout).getChildAt(1)) // camera: Wide
        tap(next)
        assertEquals(View.VISIBLE, wizard.findViewById<View>(R.id.stepReview).visibility)
        wizard.findViewById<EditText>(R.id.etMissionName).setText("South block")
        // Tapping next on the review step saves the plan and finishes the activity.
        tap(next)

        val saved = store.list().single()
        assertEquals("South block", saved.name)
        assertEquals(60.0, saved.routeAltitudeM, 1e-9)
        assertEquals(CameraChoice.WIDE, saved.camera)
        assertEquals(GeoPoint(-33.900, 18.400), saved.corner1)
        assertEquals(GeoPoint(-33.905, 18.406), saved.corner2)
        val stats = PlanStats.compute(saved)
        // The review summary is expected to begin with the waypoint count that PlanStats computes
        // for the saved plan.
        assertTrue(wizard.findViewById<TextView>(R.id.tvReviewSummary).text.startsWith("${stats.waypoints} waypoints"))
        assertTrue(wizard.isFinishing)
    }

    @Test
    fun editedPlanKeepsItsIdWithItsNewValues() {
        val plan = MissionConfig(name = "North field", corner1 = GeoPoint(-33.9, 18.4), corner2 = GeoPoint(-33.905, 18.406))
        store.save(plan)
        // EXTRA_PLAN_ID opens the wizard on the stored plan with its corners already loaded, so
        // Next is usable without any map clicks.
        val intent = Intent(app, WizardActivity::class.java).putExtra(WizardActivity.EXTRA_PLAN_ID, plan.id)
        val wizard = Robolectric.buildActivity(WizardActivity::class.java, intent).setup().get()
        idle()
        val next = wizard.findViewById<TextView>(R.id.btnNext)
        tap(next)
        // Progress 18 works out to 10 m/s, the speed checked after the save.
        slider(wizard, R.id.routeContainer, 2).progress = 18 // 1 m/s + 18 × 0.5 m/s
        // These three taps pass the route and capture steps and then save from review.
        repeat(3) { tap(next) }

        val saved = store.list().single()
        assertEquals(plan.id, saved.id)
        assertEquals("North field", saved.name)
        assertEquals(10.0, saved.speedMs, 1e-9)
        // The check uses >= because the resave can fall within the same millisecond as the
        // original save.
        assertTrue(saved.updatedAtMs >= plan.updatedAtMs)
    }
}
