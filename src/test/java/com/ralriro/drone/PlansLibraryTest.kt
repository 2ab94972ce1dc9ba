/*
 * Exercises MissionPlansActivity, the saved-plan library. It checks cards built from MissionStore
 * with their stats and last-flown text, and the Fly button with and without the aircraft. It also
 * uses the more menu's edit, duplicate and delete items down to the empty state. Plans are saved
 * to the store through the plan helper before the activity is built. The cards are read from
 * plansGrid again after each change, so every check sees the current children.
 */
package com.ralriro.drone

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ralriro.drone.mission.CameraChoice
import com.ralriro.drone.mission.GeoPoint
import com.ralriro.drone.mission.MissionConfig
import com.ralriro.drone.mission.MissionStore
import com.ralriro.drone.mission.wizard.WizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PlansLibraryTest : AppTest() {

    /**
     * A getter, so each use opens a new MissionStore on the app's storage.
     */
    private val store get() = MissionStore(app)

    /**
     * Saves the plan as a side effect of building it; every plan made here shares the same
     * corners.
     */
    private fun plan(name: String, camera: CameraChoice = CameraChoice.THERMAL) = MissionConfig(
        name = name, corner1 = GeoPoint(-33.900, 18.400), corner2 = GeoPoint(-33.905, 18.406), camera = camera,
    ).also { store.save(it) }

    /**
     * Lists plansGrid's children in display order.
     */
    private fun cards(activity: MissionPlansActivity) = activity.findViewById<LinearLayout>(R.id.plansGrid)
        .let { grid -> (0 until grid.childCount).map { grid.getChildAt(it) } }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun listsPlansWithStatsAndLastFlownThenEditDuplicateDeleteAndEmpty() {
        val north = plan("North field")
        plan("River", CameraChoice.WIDE)
        // Three days back is 3 × 24 × 3 600 000 ms, which is expected to read Flown 3 days ago;
        // North field is also expected to be the first card.
        store.markFlown(north.id, System.currentTimeMillis() - 3 * 24 * 3_600_000L)
        val library = Robolectric.buildActivity(MissionPlansActivity::class.java).setup().get()
        idle()

        assertEquals("2", library.findViewById<TextView>(R.id.tvPlansCount).text.toString())
        // The destructuring needs at least two cards, with North field first and River second.
        val (first, second) = cards(library)
        assertEquals("North field", text(first, R.id.tvPlanName))
        assertEquals("Flown 3 days ago", text(first, R.id.tvPlanLastFlown))
        assertEquals("Thermal", text(first, R.id.tvPlanLens))
        assertEquals("Never flown", text(second, R.id.tvPlanLastFlown))
        assertEquals("Wide", text(second, R.id.tvPlanLens))
        val stats = store.loadWithStats(north.id)!!.stats
        val statRow = first.findViewById<LinearLayout>(R.id.planStatRow)
        // Children 0 and 2 of the stat row hold the waypoints and area texts, each a value and a
        // label separated by a newline. The expected values come from loadWithStats, so the test
        // follows whatever the planner computes.
        assertEquals("${stats.waypoints}\nwaypoints", (statRow.getChildAt(0) as TextView).text.toString())
        assertEquals("%.1f ha\narea".format(stats.areaHectares), (statRow.getChildAt(2) as TextView).text.toString())
        assertEquals("Batteries: ${stats.batteries}", text(first, R.id.tvPlanBatteries))

        // No aircraft: flying is refused with the reason.
        tap(first.findViewById(R.id.btnPlanFly))
        assertEquals("Connect the aircraft to fly this plan.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(library).nextStartedActivity)

        tap(first.findViewById(R.id.btnPlanMore))
        // Menu item 0 is Edit; it starts WizardActivity with the plan's id in EXTRA_PLAN_ID.
        dialog().listView.performItemClick(null, 0, 0)
        val edit = shadowOf(library).nextStartedActivity
        assertEquals(WizardActivity::class.java.name, edit.component!!.className)
        assertEquals(north.id, edit.getStringExtra(WizardActivity.EXTRA_PLAN_ID))

        tap(cards(library)[0].findViewById(R.id.btnPlanMore))
        // Menu item 1 duplicates the plan, which raises the card count to three.
        dialog().listView.performItemClick(null, 1, 1)
        idle()
        assertEquals("Plan duplicated", ShadowToast.getTextOfLatestToast())
        assertEquals(3, cards(library).size)

        // Menu item 2 deletes a plan after a confirmation dialog. Three rounds remove all three
        // plans, which leaves the empty view shown and the grid gone.
        repeat(3) {
            tap(cards(library)[0].findViewById(R.id.btnPlanMore))
            dialog().listView.performItemClick(null, 2, 2)
            idle()
            confirm()
        }
        assertEquals("Plan deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, library.findViewById<View>(R.id.plansEmpty).visibility)
        assertEquals(View.GONE, library.findViewById<View>(R.id.plansGrid).visibility)
    }

    @Test
    fun flyOpensThePlannedFlightWithTheAircraft() {
        val plan = plan("North field")
        connectAircraft()
        idle(3_000)
        val library = Robolectric.buildActivity(MissionPlansActivity::class.java).setup().get()
        idle()
        // With the aircraft connected, Fly starts FlightActivity with the plan's id as
        // EXTRA_MISSION_ID instead of showing a toast.
        tap(cards(library)[0].findViewById(R.id.btnPlanFly))
        val fly = shadowOf(library).nextStartedActivity
        assertEquals(FlightActivity::class.java.name, fly.component!!.className)
        assertEquals(plan.id, fly.getStringExtra(FlightActivity.EXTRA_MISSION_ID))
    }
}
