/*
 * Turns a MissionState plus waypoint counters into a status label, a progress line, a paused
 * banner and two buttons, and turns button taps back into Callbacks calls. render stores the state
 * it is given. onPrimary and showCountdown both read that stored state, so what the primary button
 * does and whether the countdown appears always follow the last render. Before the first render
 * the state is IDLE, so a tap calls onStart. Nothing here changes the state by itself, so the
 * owner has to call render again after it handles a callback.
 */
package com.ralriro.drone.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.ralriro.drone.R
import com.ralriro.drone.mission.MissionState

/**
 * Overlay that surfaces the mission lifecycle:
 * a status line, waypoint progress, the detection pause banner, and the
 * primary/abort controls.
 *
 * The owner calls [render] with the current mission state and handles the
 * button actions via [callbacks].
 */
class MissionOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Each method has an empty default body, so an owner overrides only the actions it handles.
     */
    interface Callbacks {
        fun onStart() {}
        fun onPause() {}
        fun onResume() {}
        fun onAbort() {}
    }

    /**
     * While this is null, taps on either button do nothing.
     */
    var callbacks: Callbacks? = null

    private val tvState: TextView
    private val tvProgress: TextView
    private val tvPausedBanner: TextView
    private val btnPrimary: TextView
    private val btnAbort: TextView

    /**
     * Kept only so click handling and the countdown can branch on the mode that was last rendered.
     */
    private var state: MissionState = MissionState.IDLE

    init {
        LayoutInflater.from(context).inflate(R.layout.view_mission_overlay, this, true)
        tvState        = findViewById(R.id.tvMissionState)
        tvProgress     = findViewById(R.id.tvMissionProgress)
        tvPausedBanner = findViewById(R.id.tvMissionPausedBanner)
        btnPrimary     = findViewById(R.id.btnMissionPrimary)
        btnAbort       = findViewById(R.id.btnMissionAbort)

        btnPrimary.setOnClickListener { onPrimary() }
        btnAbort.setOnClickListener { callbacks?.onAbort() }
    }

    /** Repaint from the current state. [currentWaypoint] is zero-based; [total] is the waypoint count. */
    fun render(state: MissionState, currentWaypoint: Int, total: Int) {
        this.state = state

        // This when is an expression with no else, so adding a MissionState value will not compile
        // until it gets a label here.
        tvState.text = when (state) {
            MissionState.IDLE             -> "Ready"
            MissionState.UPLOADING        -> "Uploading…"
            MissionState.READY            -> "Ready to start"
            MissionState.EXECUTING        -> "Surveying"
            MissionState.PAUSED_DETECTION -> "Paused"
            MissionState.COMPLETE         -> "Complete"
            MissionState.FAILED           -> "Failed"
        }

        // Example: with currentWaypoint 0 and total 12 this shows "Waypoint 1 / 12", and an index
        // of 12 or -1 is clamped to 12 or 1. total <= 0 is checked first because coerceIn(1, 0)
        // would throw.
        tvProgress.text = when {
            total <= 0 -> "—"
            state == MissionState.EXECUTING || state == MissionState.PAUSED_DETECTION ->
                "Waypoint ${(currentWaypoint + 1).coerceIn(1, total)} / $total"
            else -> "$total waypoints"
        }

        // Banner is shown only while paused for a detection.
        tvPausedBanner.visibility = if (state == MissionState.PAUSED_DETECTION) VISIBLE else GONE

        // While uploading, the button is disabled and dimmed to half opacity. Any other state
        // without its own branch shows the start label.
        val (primaryLabel, primaryEnabled) = when (state) {
            MissionState.UPLOADING        -> "UPLOADING…" to false
            MissionState.EXECUTING        -> "PAUSE" to true
            MissionState.PAUSED_DETECTION -> context.getString(R.string.planned_flight_resume) to true
            else                          -> context.getString(R.string.overlay_start_flight) to true
        }
        btnPrimary.text = primaryLabel
        btnPrimary.isEnabled = primaryEnabled
        btnPrimary.alpha = if (primaryEnabled) 1f else 0.5f

        // Abort is shown while the mission is active or uploading.
        btnAbort.visibility = if (state.isActive || state == MissionState.UPLOADING) VISIBLE else GONE
    }

    /** Live countdown while detection-paused. */
    fun showCountdown(secondsRemaining: Int) {
        // The countdown replaces the progress text only while paused, and the next render writes
        // the waypoint line back.
        if (state == MissionState.PAUSED_DETECTION) {
            tvProgress.text = "Auto-resume in ${secondsRemaining}s"
        }
    }

    private fun onPrimary() {
        when (state) {
            MissionState.EXECUTING        -> callbacks?.onPause()
            MissionState.PAUSED_DETECTION -> callbacks?.onResume()
            // The button is already disabled in this state, so this branch only keeps a tap from
            // falling through to onStart.
            MissionState.UPLOADING        -> { /* not tappable */ }
            else                          -> callbacks?.onStart()
        }
    }
}
