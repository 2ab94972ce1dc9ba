/*
 * Paints one TelemetryState snapshot into a bar of readouts: battery, altitude, speed, flight
 * mode, GPS satellite count, aircraft and AI-server link indicators, a simulator badge and a
 * device-status pill. Kotlin runs the init blocks and property initializers in declaration order,
 * so the layout is inflated first, then the child views are looked up, then the click listeners
 * are attached. bind is the only entry point and rewrites every readout on each call. Taps on the
 * status pill and on the checklist button both go to onChecklistClick, and do nothing while it is
 * null.
 */
package com.ralriro.drone.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralriro.drone.R
import com.ralriro.drone.model.TelemetryState
import com.ralriro.drone.preflight.DeviceStatusClass

// ═══════════════════════════════════════════════════════════════════════════
// Pushes TelemetryState into the status bar.
// ═══════════════════════════════════════════════════════════════════════════

class FlightStatusBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** Fired when the operator taps the device status pill or the checklist button. */
    var onChecklistClick: (() -> Unit)? = null

    // Inflate before the views below are looked up
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.view_flight_status_bar, this, true)
    }

    /**
     * Each lookup needs the inflate above to have run already; an id missing from
     * view_flight_status_bar makes the non-null property throw while the view is being built.
     */
    private val tvDeviceStatus:      TextView = findViewById(R.id.tvDeviceStatus)
    private val btnChecklist:        TextView = findViewById(R.id.btnChecklist)
    private val tvBattery:           TextView = findViewById(R.id.tvBattery)
    private val tvAlt:               TextView = findViewById(R.id.tvAlt)
    private val tvSpeed:             TextView = findViewById(R.id.tvSpeed)
    private val tvMode:              TextView = findViewById(R.id.tvMode)
    private val tvGps:               TextView = findViewById(R.id.tvGps)
    private val viewConnected:       View     = findViewById(R.id.viewConnected)
    private val tvConnectedLabel:    TextView = findViewById(R.id.tvConnectedLabel)
    private val viewPhoneDot:        View     = findViewById(R.id.viewPhoneDot)
    private val tvPhoneLabel:        TextView = findViewById(R.id.tvPhoneLabel)
    private val tvSimBadge:          TextView = findViewById(R.id.tvSimBadge)

    init {
        tvDeviceStatus.setOnClickListener { onChecklistClick?.invoke() }
        btnChecklist.setOnClickListener   { onChecklistClick?.invoke() }
    }

    // ── Binding ───────────────────────────────────────────────────────────

    fun bind(state: TelemetryState) {
        // Battery
        tvBattery.text = "${state.batteryPct}%"
        // Battery percent is the number that picks the colour; see batteryColor for the cut-offs.
        tvBattery.setTextColor(batteryColor(state.batteryPct))

        // Altitude & speed
        tvAlt.text   = "%.0f m".format(state.altitudeM)
        // format uses the default locale, so the decimal separator can be a comma on some devices.
        tvSpeed.text = "%.1f m/s".format(state.speedMs)
        // An empty mode string shows a dash, so the field never collapses to blank.
        tvMode.text  = state.flightMode.ifEmpty { "—" }

        // GPS
        tvGps.text = "${state.gpsSatCount}"
        // For example, 9 satellites shows neutral, 6 shows amber and 3 shows danger.
        tvGps.setTextColor(gpsColor(state.gpsSatCount))

        // M4T aircraft connection
        val aircraftColor = color(if (state.isAircraftConnected) R.color.success else R.color.danger)
        // Tinting keeps the dot's background drawable shape and only recolours it.
        viewConnected.backgroundTintList = ColorStateList.valueOf(aircraftColor)
        tvConnectedLabel.text =
            if (state.isAircraftConnected) "M4T" else "NO LINK"
        tvConnectedLabel.setTextColor(aircraftColor)

        // AI server connection
        val phoneColor = color(if (state.isPhoneConnected) R.color.success else R.color.amber)
        // Loss of the AI server link is shown in amber, not danger, unlike loss of the aircraft
        // link.
        viewPhoneDot.backgroundTintList = ColorStateList.valueOf(phoneColor)
        // "AI ·" = green dot, connected  |  "AI ✕" = amber dot, disconnected
        tvPhoneLabel.text =
            if (state.isPhoneConnected) "AI ·" else "AI ✕"
        tvPhoneLabel.setTextColor(phoneColor)

        // Simulator badge
        tvSimBadge.visibility = if (state.isSimulatorActive) VISIBLE else GONE

        // Device status pill in the nav bar — driven by DeviceStatusClass
        bindDeviceStatus(state)
    }

    /**
     * Picks the pill's colour pair from the status class, then shows the pill only for BLOCKING or
     * WARNING.
     */
    private fun bindDeviceStatus(state: TelemetryState) {
        // Show the pill only while there is something to act on:
        // a blocking issue or a warning.
        val (textColor, bgColor) = when (state.deviceStatusClass) {
            DeviceStatusClass.BLOCKING -> R.color.danger to R.color.danger_bg
            DeviceStatusClass.WARNING  -> R.color.amber  to R.color.amber_bg
            else                       -> R.color.success to R.color.success_bg
        }
        // Any other class hides the pill and returns early, leaving its text and colours from the
        // last time it was shown.
        val shouldShow = state.deviceStatusClass == DeviceStatusClass.BLOCKING ||
                state.deviceStatusClass == DeviceStatusClass.WARNING
        tvDeviceStatus.visibility = if (shouldShow) VISIBLE else GONE
        if (!shouldShow) return
        tvDeviceStatus.text = state.deviceStatusLabel
        tvDeviceStatus.setTextColor(color(textColor))
        tvDeviceStatus.setBackgroundColor(color(bgColor))
    }

    // ── Color helpers ─────────────────────────────────────────────────────

    private fun batteryColor(pct: Int) = color(when {
        // The comparisons are strict: 25% is already amber, 15% is already danger, and 0 or a
        // negative value also falls to danger.
        pct > 25  -> R.color.text_primary
        pct > 15  -> R.color.amber
        else      -> R.color.danger
    })

    private fun gpsColor(count: Int) = color(when {
        // Satellite count thresholds: 8 or more is neutral, 5 to 7 is amber, and below 5,
        // including 0, is danger.
        count >= 8 -> R.color.text_primary
        count >= 5 -> R.color.amber
        else       -> R.color.danger
    })

    /**
     * Every colour helper in this class turns a colour resource id into a colour int through this
     * call, using the view's context.
     */
    private fun color(res: Int) = ContextCompat.getColor(context, res)
}
