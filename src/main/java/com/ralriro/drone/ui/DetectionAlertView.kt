package com.ralriro.drone.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralriro.drone.R
import com.ralriro.drone.model.ConfidenceBand
import com.ralriro.drone.model.DetectionEvent

/**
 * Floating detection alert.
 * Rises in when a detection arrives, auto-dismisses after [DISMISS_DELAY_MS].
 * Detections arriving while it is visible increase the live count.
 */
class DetectionAlertView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val handler = Handler(Looper.getMainLooper())
    private val pulse: Animation = AnimationUtils.loadAnimation(context, R.anim.dca_pulse)

    private var liveCount = 0

    private val tvSpecies: TextView
    private val tvConfidence: TextView
    private val tvCount: TextView
    private val blockCount: View
    private val dividerCount: View
    private val dotLive: View
    private val btnDismiss: View

    private val autoDismissRunnable = Runnable { dismiss() }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_detection_alert, this, true)
        tvSpecies    = findViewById(R.id.tvAlertSpecies)
        tvConfidence = findViewById(R.id.tvAlertConfidence)
        tvCount      = findViewById(R.id.tvAlertCount)
        blockCount   = findViewById(R.id.blockAlertCount)
        dividerCount = findViewById(R.id.dividerAlertCount)
        dotLive      = findViewById(R.id.dotAlertLive)
        btnDismiss   = findViewById(R.id.btnAlertDismiss)

        btnDismiss.setOnClickListener { dismiss() }

        // Start invisible
        visibility = GONE
    }

    /**
     * Show or update the alert with a new [event].
     * If the alert is already visible, the count is incremented; species and
     * confidence always show the latest event.
     */
    fun show(event: DetectionEvent) {
        // A detection that arrives while the alert is shown adds to the count. One that arrives
        // while it is hidden starts again at 1. During a dismiss fade the view is still VISIBLE,
        // so a new detection counts from 0 + 1.
        liveCount = if (visibility == VISIBLE) liveCount + 1 else 1

        val band  = ConfidenceBand.fromConfidence(event.confidence)
        val species = event.species.replaceFirstChar { it.uppercase() }

        tvSpecies.text    = species
        tvConfidence.text = ConfidenceBand.describe(event.confidence)
        tvConfidence.setTextColor(ContextCompat.getColor(context, band.colorRes))

        tvCount.text = liveCount.toString()
        // The count block appears only from the second detection on, so a single detection shows
        // no number.
        val showCount = liveCount > 1
        blockCount.visibility   = if (showCount) VISIBLE else GONE
        dividerCount.visibility = if (showCount) VISIBLE else GONE

        // Animate in
        if (visibility != VISIBLE) {
            visibility = VISIBLE
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.dca_rise))
        }
        // Dismiss fades alpha toward 0 while visibility stays VISIBLE, so a running fade is
        // cancelled (its end action would hide this detection) and opacity is restored even when
        // the rise animation is skipped.
        animate().cancel()
        alpha = 1f

        // Pulse the live dot
        dotLive.startAnimation(pulse)

        // Reset auto-dismiss timer
        handler.removeCallbacks(autoDismissRunnable)
        // The timer restarts on every detection, so the alert closes 5 s after the last one, not
        // the first.
        handler.postDelayed(autoDismissRunnable, DISMISS_DELAY_MS)
    }

    fun dismiss() {
        handler.removeCallbacks(autoDismissRunnable)
        // Reset here so that a detection arriving during the fade-out counts from 1.
        liveCount = 0
        dotLive.clearAnimation()
        animate()
            .alpha(0f)
            .setDuration(300L)
            .withEndAction {
                // Hide first, then restore alpha so the next show starts fully opaque.
                visibility = GONE
                alpha      = 1f
            }
            .start()
    }

    companion object {
        private const val DISMISS_DELAY_MS = 5_000L
    }
}
