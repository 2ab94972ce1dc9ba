/*
 * Lists saved plans from MissionStore as cards rebuilt in full on each refresh, which runs on
 * every resume and when StreamService connects. The service is bound from onStart to onStop only
 * so the fly buttons can read whether the aircraft is linked; a fly click checks again before
 * opening FlightActivity with the plan's id. Each card's menu edits in the wizard, or duplicates
 * or deletes through the store and then redraws. A new plan also opens the wizard, and its result
 * shows when onResume redraws.
 */
package com.ralriro.drone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ralriro.drone.mission.CameraChoice
import com.ralriro.drone.mission.MissionStore
import com.ralriro.drone.mission.SavedPlan
import com.ralriro.drone.mission.wizard.WizardActivity

/**
 * The mission plans library: every saved plan as a card with its stats and last-flown time, a
 * "new plan" card that opens the wizard, and per plan fly, edit, duplicate and delete.
 */
class MissionPlansActivity : AppCompatActivity() {

    private lateinit var store: MissionStore
    private lateinit var plansGrid: LinearLayout
    private lateinit var plansEmpty: View
    private lateinit var tvPlansCount: TextView

    /**
     * Non-null only between the service connecting and onStop or a disconnect; a null value counts
     * as no aircraft.
     */
    private var streamService: StreamService? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Works only when the service runs in this process and returns its LocalBinder.
            streamService = (service as StreamService.LocalBinder).service
            // Fly buttons follow the aircraft link as it is when the service answers.
            refresh()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            streamService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mission_plans)
        store = MissionStore(this)
        plansGrid = findViewById(R.id.plansGrid)
        plansEmpty = findViewById(R.id.plansEmpty)
        tvPlansCount = findViewById(R.id.tvPlansCount)
        findViewById<View>(R.id.btnPlansClose).setOnClickListener { finish() }
        findViewById<View>(R.id.btnNewMission).setOnClickListener {
            startActivity(Intent(this, WizardActivity::class.java))
        }
    }

    override fun onStart() {
        super.onStart()
        // Bound on each start and released in onStop; BIND_AUTO_CREATE creates the service if it
        // is not running.
        bindService(Intent(this, StreamService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /** Also where the list is redrawn when the wizard returns. */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onStop() {
        unbindService(serviceConnection)
        // Cleared here because onServiceDisconnected is not called on unbind.
        streamService = null
        super.onStop()
    }

    private fun refresh() {
        // The whole list is rebuilt each time; removeAllViews below keeps repeated refreshes from
        // adding duplicate cards.
        val plans = store.listWithStats()
        tvPlansCount.text = plans.size.toString()
        // Exactly one of the empty notice and the grid is visible.
        plansEmpty.visibility = if (plans.isEmpty()) View.VISIBLE else View.GONE
        plansGrid.visibility = if (plans.isEmpty()) View.GONE else View.VISIBLE
        plansGrid.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (plan in plans) {
            // Inflated against the grid for its layout params but not attached, so it is added
            // only after binding.
            val card = inflater.inflate(R.layout.view_plan_card, plansGrid, false)
            bindCard(card, plan)
            plansGrid.addView(card)
        }
    }

    private fun bindCard(card: View, plan: SavedPlan) {
        val config = plan.config
        val stats = plan.stats
        // Thermal plans get the amber chip and thermal label; every other camera choice shows as
        // wide.
        val thermal = config.camera == CameraChoice.THERMAL
        card.findViewById<TextView>(R.id.tvPlanLens).apply {
            setText(if (thermal) R.string.plans_lens_thermal else R.string.plans_lens_wide)
            setBackgroundResource(if (thermal) R.drawable.bg_thumb_chip_amber else R.drawable.bg_thumb_chip)
        }
        card.findViewById<TextView>(R.id.tvPlanName).text = config.name
        // The overlap fraction is shown as a rounded percent: 0.755 becomes 76.
        card.findViewById<TextView>(R.id.tvPlanMeta).text = getString(
            R.string.plans_meta, config.routeAltitudeM, config.speedMs, Math.round(config.overlapFraction * 100).toInt(),
        )
        val statRow = card.findViewById<LinearLayout>(R.id.planStatRow)
        statRow.removeAllViews()
        // Four equal-weight columns, each with its value above its label.
        listOf(
            stats.waypoints.toString() to R.string.plans_stat_waypoints,
            getString(R.string.plans_unit_km, stats.routeKm) to R.string.plans_stat_route,
            getString(R.string.plans_unit_ha, stats.areaHectares) to R.string.plans_stat_area,
            getString(R.string.plans_unit_min, stats.estimateMin) to R.string.plans_stat_estimate,
        ).forEach { (value, label) ->
            statRow.addView(
                TextView(this).apply { text = "$value\n${getString(label)}" },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
        }
        card.findViewById<TextView>(R.id.tvPlanBatteries).text = getString(R.string.plans_batteries, stats.batteries)
        card.findViewById<TextView>(R.id.tvPlanLastFlown).text = lastFlownText(config.lastFlownAtMs)

        // Flying needs the aircraft; without it the button looks gated and says why.
        val canFly = streamService?.aircraftConnected == true
        card.findViewById<View>(R.id.btnPlanFly).apply {
            setBackgroundResource(if (canFly) R.drawable.bg_btn_primary else R.drawable.bg_btn_fly_gated)
            alpha = if (canFly) 1f else GATED_ALPHA
            setOnClickListener {
                // Checked again on click, so a stale card still opens the flight screen only with
                // the aircraft linked.
                if (streamService?.aircraftConnected == true) {
                    startActivity(Intent(this@MissionPlansActivity, FlightActivity::class.java)
                        .putExtra(FlightActivity.EXTRA_MISSION_ID, config.id))
                } else {
                    Toast.makeText(this@MissionPlansActivity, R.string.plans_fly_needs_aircraft, Toast.LENGTH_LONG).show()
                }
            }
        }
        card.findViewById<View>(R.id.btnPlanMore).setOnClickListener { showMore(plan) }
    }

    /** "Flown today", "Flown 3 days ago", … counted in whole days since [flownAtMs]. */
    private fun lastFlownText(flownAtMs: Long?): String {
        flownAtMs ?: return getString(R.string.plans_never_flown)
        // Whole days, rounded down: 36 hours ago counts as 1, and a time in the future clamps to
        // 0, which gives "today".
        val days = ((System.currentTimeMillis() - flownAtMs) / DAY_MS).toInt().coerceAtLeast(0)
        return when {
            days == 0 -> getString(R.string.plans_flown_today)
            days == 1 -> getString(R.string.plans_flown_yesterday)
            // Worked cases: 10 days gives last week, 20 gives 20 / 7 = 2 weeks, 45 gives last
            // month, and 95 gives 95 / 30 = 3 months.
            days < 7 -> getString(R.string.plans_flown_days, days)
            days < 14 -> getString(R.string.plans_flown_last_week)
            days < 30 -> getString(R.string.plans_flown_weeks, days / 7)
            days < 60 -> getString(R.string.plans_flown_last_month)
            else -> getString(R.string.plans_flown_months, days / 30)
        }
    }

    private fun showMore(plan: SavedPlan) {
        val id = plan.config.id
        // Item positions follow the array: 0 edit, 1 duplicate, 2 delete.
        AlertDialog.Builder(this)
            .setTitle(plan.config.name)
            .setItems(
                arrayOf(getString(R.string.plans_menu_edit), getString(R.string.plans_menu_duplicate), getString(R.string.plans_menu_delete)),
            ) { _, which ->
                when (which) {
                    // The list picks up the edit through onResume when the wizard returns.
                    0 -> startActivity(Intent(this, WizardActivity::class.java).putExtra(WizardActivity.EXTRA_PLAN_ID, id))
                    1 -> {
                        // An exception from the store counts as a failed copy, and the list is
                        // redrawn either way.
                        val copy = runCatching { store.duplicate(id) }.getOrNull()
                        toast(if (copy != null) R.string.plans_duplicated else R.string.plans_duplicate_failed)
                        refresh()
                    }
                    2 -> confirmDelete(plan)
                }
            }
            .show()
    }

    private fun confirmDelete(plan: SavedPlan) {
        // Deleting only happens after this confirmation; the store's boolean result picks the
        // toast, then the list is redrawn.
        AlertDialog.Builder(this)
            .setTitle(R.string.plans_delete_title)
            .setMessage(getString(R.string.plans_delete_body, plan.config.name))
            .setPositiveButton(R.string.plans_delete_confirm) { _, _ ->
                toast(if (store.delete(plan.config.id)) R.string.plans_deleted else R.string.plans_delete_failed)
                refresh()
            }
            .setNegativeButton(R.string.plans_cancel, null)
            .show()
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    private companion object {
        // One day in milliseconds: 86,400,000.
        const val DAY_MS = 24 * 60 * 60 * 1000L
        // Opacity of the fly button when no aircraft is linked.
        const val GATED_ALPHA = 0.38f
    }
}
