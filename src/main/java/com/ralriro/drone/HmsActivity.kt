/*
 * Shows preflight health as an overall state label, a two-column grid of subsystem tiles and a
 * list of health messages, all computed by HealthEvaluator from a PreflightInputs sample. Samples
 * arrive from the FlightViewModel's preflight LiveData. Each render patches in the camera-feed
 * flag read from the bound StreamService. The last raw sample is kept in latestInputs, so the
 * service connection and a one-second ticker can re-render without a new sample. onStart starts
 * the view-model updates, binds the service and starts the ticker, and onStop undoes each of
 * these.
 */
package com.ralriro.drone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.ralriro.drone.preflight.HealthEvaluator
import com.ralriro.drone.preflight.HealthLevel
import com.ralriro.drone.preflight.HealthWarning
import com.ralriro.drone.preflight.PreflightInputs
import com.ralriro.drone.preflight.Subsystem
import com.ralriro.drone.preflight.SubsystemState

/**
 * Health Management System. Shows the aircraft's overall subsystem state,
 * a coloured tile grid, and the list of active health messages.
 */
class HmsActivity : AppCompatActivity() {

    /**
     * Lazy, so the provider is only built on first use, after the activity is attached; the
     * ViewModel is scoped to this activity.
     */
    private val viewModel: FlightViewModel by lazy {
        ViewModelProvider(this)[FlightViewModel::class.java]
    }

    private lateinit var tileGrid: LinearLayout
    private lateinit var messageList: LinearLayout
    private lateinit var tvOverall: TextView
    private lateinit var tvFirmware: TextView

    /**
     * Null before the connection is reported and after a disconnect or onStop; render then passes
     * a null camera flag to HealthEvaluator.
     */
    private var streamService: StreamService? = null

    /** Input components of the last preflight sample; the camera slice is patched in. */
    private var latestInputs = PreflightInputs()
    /**
     * Tri-state: null also stands for "no service", so a first tick with no service connected
     * matches the initial null and triggers no render.
     */
    private var lastFeedLive: Boolean? = null

    private val serviceConnection = object : ServiceConnection {
        // Rendering here shows the camera state as soon as the binding arrives, instead of waiting
        // up to TICK_MS for the ticker to notice a flip.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            streamService = (service as StreamService.LocalBinder).service
            render(latestInputs)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            streamService = null
        }
    }

    /** Cheap ticker that re-renders only when the camera feed state flips. */
    private val tickRunnable = object : Runnable {
        override fun run() {
            val live = streamService?.isCameraFeedLive()
            if (live != lastFeedLive) {
                lastFeedLive = live
                render(latestInputs)
            }
            // Reposts itself, so the check repeats until onStop removes the callback.
            tileGrid.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hms)
        tileGrid = findViewById(R.id.hmsTileGrid)
        messageList = findViewById(R.id.hmsMessageList)
        tvOverall = findViewById(R.id.tvHmsOverall)
        tvFirmware = findViewById(R.id.tvHmsFirmware)
        findViewById<View>(R.id.btnHmsBack).setOnClickListener { finish() }

        // Each new sample rebuilds every section; observing with this activity as owner stops
        // delivery while it is stopped.
        viewModel.preflight.observe(this) { render(it) }

        // Renders defaults so the views hold content before the first sample arrives.
        render(PreflightInputs())
    }

    override fun onStart() {
        super.onStart()
        viewModel.startTelemetryUpdates()
        viewModel.startPreflightUpdates()
        bindService(
            Intent(this, StreamService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
        // The first tick runs on the next main-loop pass, not synchronously.
        tileGrid.post(tickRunnable)
    }

    override fun onStop() {
        tileGrid.removeCallbacks(tickRunnable)
        // onStart always binds, so the binding is released even when no connection was reported
        // yet or the service has disconnected.
        unbindService(serviceConnection)
        // Cleared so any later render reports the camera feed as unknown rather than querying a
        // released service.
        streamService = null
        viewModel.stopPreflightUpdates()
        viewModel.stopTelemetryUpdates()
        super.onStop()
    }

    private fun render(inputsIn: PreflightInputs) {
        // Stores the unpatched sample, so each re-render queries the service for the current
        // camera state.
        latestInputs = inputsIn
        val inputs = inputsIn.copy(cameraFeedLive = streamService?.isCameraFeedLive())

        renderOverall(HealthEvaluator.overall(inputs))
        renderTiles(HealthEvaluator.subsystems(inputs))
        renderMessages(HealthEvaluator.messages(inputs))
        // An em dash stands in when no firmware version is known.
        tvFirmware.text = getString(R.string.hms_firmware, inputs.firmwareVersion ?: "—")
    }

    private fun renderOverall(state: SubsystemState) {
        // DISCONNECTED and UNKNOWN share colours and differ only in their label.
        val (labelRes, textColor, bgColor) = when (state) {
            SubsystemState.NORMAL -> Triple(R.string.hms_state_normal, R.color.success, R.color.success_bg)
            SubsystemState.WARNING -> Triple(R.string.hms_state_warning, R.color.amber, R.color.amber_bg)
            SubsystemState.ERROR -> Triple(R.string.hms_state_error, R.color.danger, R.color.danger_bg)
            SubsystemState.DISCONNECTED -> Triple(R.string.hms_state_disconnected, R.color.text_muted, R.color.card_background)
            SubsystemState.UNKNOWN -> Triple(R.string.hms_state_unknown, R.color.text_muted, R.color.card_background)
        }
        tvOverall.setText(labelRes)
        tvOverall.setTextColor(color(textColor))
        tvOverall.setBackgroundColor(color(bgColor))
    }

    private fun renderTiles(subsystems: List<Subsystem>) {
        // The grid is rebuilt from scratch on every render, including each ticker-triggered one.
        tileGrid.removeAllViews()
        val inflater = LayoutInflater.from(this)
        // Converts 10 dp to pixels; at density 2.0 this gives 20 px.
        val gap = (10 * resources.displayMetrics.density).toInt()
        // Pairs subsystems into rows; five subsystems give rows of 2, 2 and 1.
        subsystems.chunked(2).forEach { row ->
            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = gap }
            }
            row.forEachIndexed { i, sub ->
                val tile = inflater.inflate(R.layout.view_hms_tile, rowLayout, false)
                bindTile(tile, sub)
                // Zero width with weight 1 splits the row evenly, and only the left tile gets
                // marginEnd, giving a single gap between the two columns.
                tile.layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { if (i == 0) marginEnd = gap }
                rowLayout.addView(tile)
            }
            // Odd final subsystem keeps the same column width as the rows above.
            if (row.size == 1) {
                // An invisible spacer with weight 1 takes the empty right column, so the lone tile
                // stays half width.
                rowLayout.addView(
                    View(this),
                    LinearLayout.LayoutParams(0, 1, 1f)
                )
            }
            tileGrid.addView(rowLayout)
        }
    }

    private fun bindTile(tile: View, sub: Subsystem) {
        tile.findViewById<View>(R.id.viewHmsTileDot).backgroundTintList =
            ColorStateList.valueOf(color(stateColor(sub.state)))
        tile.findViewById<TextView>(R.id.tvHmsTileLabel).text = sub.label
        val detail = tile.findViewById<TextView>(R.id.tvHmsTileDetail)
        detail.text = sub.detail
        // Normal subsystems show their detail in neutral secondary text; any other state uses its
        // state colour.
        detail.setTextColor(
            color(if (sub.state == SubsystemState.NORMAL) R.color.text_secondary else stateColor(sub.state))
        )
    }

    private fun renderMessages(messages: List<HealthWarning>) {
        messageList.removeAllViews()
        // An empty list shows a muted placeholder line instead of leaving the section blank.
        if (messages.isEmpty()) {
            messageList.addView(TextView(this).apply {
                setText(R.string.hms_no_messages)
                setTextColor(color(R.color.text_muted))
                textSize = 12f
            })
            return
        }
        val gap = (10 * resources.displayMetrics.density).toInt()
        messages.forEach { warning ->
            val levelColor = color(
                when (warning.level) {
                    HealthLevel.SERIOUS -> R.color.danger
                    HealthLevel.WARNING, HealthLevel.CAUTION -> R.color.amber
                    HealthLevel.NOTICE -> R.color.text_secondary
                }
            )
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = gap }
            }
            item.addView(TextView(this).apply {
                text = warning.title
                setTextColor(levelColor)
                textSize = 12f
                setTypeface(typeface, Typeface.BOLD)
            })
            // A blank description adds no second line, so such a message is just its bold title.
            if (warning.description.isNotBlank()) {
                item.addView(TextView(this).apply {
                    text = warning.description
                    setTextColor(color(R.color.text_secondary))
                    textSize = 11f
                })
            }
            messageList.addView(item)
        }
    }

    /**
     * Colours for tile dots and non-normal detail text; these match the text colours renderOverall
     * uses for each state.
     */
    private fun stateColor(state: SubsystemState): Int = when (state) {
        SubsystemState.NORMAL -> R.color.success
        SubsystemState.WARNING -> R.color.amber
        SubsystemState.ERROR -> R.color.danger
        SubsystemState.DISCONNECTED, SubsystemState.UNKNOWN -> R.color.text_muted
    }

    /**
     * Resolves a colour resource id to an ARGB value for this context.
     */
    private fun color(res: Int) = ContextCompat.getColor(this, res)

    private companion object {
        // Poll interval, so a camera-feed flip appears within about a second.
        const val TICK_MS = 1_000L
    }
}
