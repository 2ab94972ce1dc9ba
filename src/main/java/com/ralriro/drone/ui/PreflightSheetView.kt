/*
 * Renders a pre-flight checklist sheet from one PreflightInputs snapshot. render asks
 * PreflightEvaluator for the items, the gate verdict and a summary, then repaints the header
 * strip, the two-column rows, the warning banner and the start button, in that order. The items
 * and gate fields keep the last evaluation, so taps and needsPaletteByEye act on whatever render
 * last computed. Between renders, bannerSeen keeps timestamped messages so that banner text
 * lingers after it stops being reported. User actions leave only through Callbacks; while
 * callbacks is null, taps do nothing.
 */
package com.ralriro.drone.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralriro.drone.R
import com.ralriro.drone.preflight.CheckGroup
import com.ralriro.drone.preflight.CheckSeverity
import com.ralriro.drone.preflight.PreflightEvaluator
import com.ralriro.drone.preflight.PreflightGate
import com.ralriro.drone.preflight.PreflightInputs
import com.ralriro.drone.preflight.PreflightItem
import com.ralriro.drone.preflight.PreflightSummary
import com.ralriro.drone.preflight.SubsystemState

/**
 * The pre-flight sheet: one composed checklist for the "flight ready" decision.
 *
 * This class is pure rendering: the data it shows comes from PreflightEvaluator,
 * and every action it exposes is a callback the hosting activity wires up.
 * It is an inflated View the host adds to its own view tree.
 */
class PreflightSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Each method is invoked from a click listener set up in this class; onFix receives the tapped
     * row's fixActionId unchanged.
     */
    interface Callbacks {
        /** The start button was tapped while enabled. */
        fun onProceed()

        /** The fix button of a row with a fixActionId was tapped. */
        fun onFix(actionId: String)

        /** Open the HMS health subsystem for details. */
        fun onOpenHealth()

        /** The sheet was dismissed without starting. */
        fun onClose()
    }

    /**
     * Listeners read this at tap time, so it can be assigned after construction.
     */
    var callbacks: Callbacks? = null

    /** Planned-flight checklist (gating) vs. quick free-fly note. */
    var plannedFlight: Boolean = false
        set(value) {
            field = value
            // Only the start button label changes here; the gate, hint and banner choice follow
            // the new mode on the next render.
            applyMode()
        }

    init {
        // Must precede the findViewById property initializers below, because Kotlin runs
        // initializers and init blocks in declaration order.
        LayoutInflater.from(context).inflate(R.layout.view_preflight_sheet, this, true)
    }

    // Views of the layout inflated into this FrameLayout.
    private val tvLink = findViewById<TextView>(R.id.tvPreflightLink)
    private val tvStripSats = findViewById<TextView>(R.id.tvStripSats)
    private val tvStripBattery = findViewById<TextView>(R.id.tvStripBattery)
    private val tvStripStorage = findViewById<TextView>(R.id.tvStripStorage)
    private val tvStripHome = findViewById<TextView>(R.id.tvStripHome)
    private val tvHealthChevron = findViewById<TextView>(R.id.tvPreflightHealthDot)
    private val tvBanner = findViewById<TextView>(R.id.tvPreflightBanner)
    private val scrollBanner = findViewById<View>(R.id.scrollPreflightBanner)
    private val tvHint = findViewById<TextView>(R.id.tvPreflightHint)
    private val columnLeft = findViewById<LinearLayout>(R.id.preflightColumnLeft)
    private val columnRight = findViewById<LinearLayout>(R.id.preflightColumnRight)
    private val btnStart = findViewById<TextView>(R.id.btnPreflightStart)
    private val btnClose = findViewById<TextView>(R.id.btnPreflightClose)
    private val btnHms = findViewById<View>(R.id.btnPreflightHms)

    /**
     * Empty until the first render, so needsPaletteByEye returns false before then.
     */
    private var items: List<PreflightItem> = emptyList()

    /** Latest hard-stop verdict for planned flights. */
    private var gate: PreflightGate = PreflightGate(canStart = false, reasons = emptyList(), warnings = emptyList())

    /**
     * Runs after the views are found, since it comes after their initializers.
     */
    init {
        btnClose.setOnClickListener { callbacks?.onClose() }
        btnHms.setOnClickListener { callbacks?.onOpenHealth() }
        // Re-checks the gate at tap time rather than relying only on isEnabled.
        btnStart.setOnClickListener { if (isStartEnabled()) callbacks?.onProceed() }

        // The setter does not run for the property's initial value, so the label for the default
        // mode is set here.
        applyMode()
    }

    /** Sticky banner content: identity → (message, last-seen timestamp). */
    private val bannerSeen = LinkedHashMap<String, Pair<String, Long>>()

    private fun applyMode() {
        btnStart.text = context.getString(
            if (plannedFlight) R.string.preflight_start_planned else R.string.preflight_go_fly
        )
    }

    /** Recompute and repaint from a fresh snapshot. */
    fun render(inputs: PreflightInputs) {
        // Both the items and the gate must be stored before renderRows, renderBanner and applyGate
        // run, because those methods read the fields rather than the inputs.
        items = PreflightEvaluator.evaluate(inputs)
        gate = PreflightEvaluator.gate(inputs)
        renderStrip(PreflightEvaluator.summary(inputs))
        renderRows()
        renderBanner()
        applyGate()
    }

    // ── header strip ──────────────────────────────────────────────

    private fun renderStrip(s: PreflightSummary) {
        tvLink.text = s.linkLabel
        // Linked and unlinked states differ only in colour; the label text comes from the summary.
        tvLink.setTextColor(color(if (s.linked) R.color.text_primary else R.color.text_muted))

        tvHealthChevron.setTextColor(
            color(
                when (s.health) {
                    // Any other health state gets the muted colour.
                    SubsystemState.ERROR -> R.color.danger
                    SubsystemState.WARNING -> R.color.amber
                    SubsystemState.NORMAL -> R.color.success
                    else -> R.color.text_muted
                }
            )
        )

        val sats = s.satellites
        // A null count shows a dash and takes the muted colour below.
        tvStripSats.text = sats?.let { "SAT $it" } ?: "SAT —"
        tvStripSats.setTextColor(
            color(
                when {
                    sats == null -> R.color.text_muted
                    // Thresholds are checked from best to worst. A count at or above GPS_SATS_MIN
                    // but below GPS_SATS_GOOD turns amber, and anything lower turns red.
                    sats >= PreflightEvaluator.GPS_SATS_GOOD -> R.color.text_secondary
                    sats >= PreflightEvaluator.GPS_SATS_MIN -> R.color.amber
                    else -> R.color.danger
                }
            )
        )

        // A non-positive battery reading is shown as unknown.
        val battery = s.batteryPct
        tvStripBattery.text = battery?.let { "BAT $it%" } ?: "BAT —"
        tvStripBattery.setTextColor(
            color(
                when {
                    // Tested before the thresholds, so a zero or negative reading never falls
                    // through to the danger colour.
                    battery == null || battery <= 0 -> R.color.text_muted
                    battery >= PreflightEvaluator.BATTERY_PCT_GOOD -> R.color.text_secondary
                    battery >= PreflightEvaluator.BATTERY_PCT_MIN -> R.color.amber
                    else -> R.color.danger
                }
            )
        )

        // Storage has no colour rule and keeps the layout's text colour.
        tvStripStorage.text = s.storageLabel?.let { "SD $it" } ?: "SD —"

        // homePointSet is a nullable Boolean: null means not yet known, which is distinct from not
        // set.
        tvStripHome.text = when (s.homePointSet) {
            true -> "HOME SET"
            false -> "NO HOME"
            null -> "HOME —"
        }
        tvStripHome.setTextColor(
            color(
                when (s.homePointSet) {
                    true -> R.color.text_secondary
                    false -> R.color.danger
                    null -> R.color.text_muted
                }
            )
        )
    }

    // ── checklist rows (balanced two-column layout) ───────────────

    private fun renderRows() {
        // Rows are rebuilt from scratch on every render, so no view from an earlier snapshot
        // survives.
        columnLeft.removeAllViews()
        columnRight.removeAllViews()
        val inflater = LayoutInflater.from(context)

        var leftHeight = 0
        var rightHeight = 0
        // Groups appear in CheckGroup declaration order, and items inside a group keep the
        // evaluator's order. A group with no items gets no header.
        for (group in CheckGroup.entries) {
            val groupItems = items.filter { it.group == group }
            if (groupItems.isEmpty()) continue
            // Each group goes to the currently shorter column to keep the two balanced.
            val column: LinearLayout
            // Height is counted in rows, with the header counting as one, and ties go left.
            // Example: groups of 3, 2 and 4 items give left 4, then right 3, then right 8, because
            // 4 is not less than or equal to 3.
            if (leftHeight <= rightHeight) {
                column = columnLeft
                leftHeight += groupItems.size + 1
            } else {
                column = columnRight
                rightHeight += groupItems.size + 1
            }

            column.addView(groupHeader(group))
            for (item in groupItems) {
                // attachToRoot is false so the column supplies layout params; the row is added
                // explicitly after binding.
                val row = inflater.inflate(R.layout.view_preflight_row, column, false)
                bindRow(row, item)
                column.addView(row)
            }
        }
    }

    private fun bindRow(row: View, item: PreflightItem) {
        val tone = colorFor(item.severity)

        row.findViewById<View>(R.id.viewPreflightDot).backgroundTintList =
            ColorStateList.valueOf(tone)

        row.findViewById<TextView>(R.id.tvPreflightLabel).text = item.label

        val detail = row.findViewById<TextView>(R.id.tvPreflightDetail)
        detail.text = item.detail
        // Passing rows show their detail in the neutral secondary colour instead of the success
        // green that the dot uses.
        detail.setTextColor(if (item.severity == CheckSeverity.PASS) color(R.color.text_secondary) else tone)

        val fix = row.findViewById<TextView>(R.id.btnPreflightFix)
        val actionId = item.fixActionId
        // Only rows with an action id show the button. The two named actions flip their label on
        // PASS, so a home point that is already set offers "change" rather than "set".
        if (actionId != null) {
            fix.visibility = View.VISIBLE
            fix.setText(
                when (actionId) {
                    PreflightEvaluator.FIX_HOME -> if (item.severity == CheckSeverity.PASS)
                        R.string.preflight_change else R.string.preflight_set
                    PreflightEvaluator.TOGGLE_DETECTION_DISPLAY -> if (item.severity == CheckSeverity.PASS)
                        R.string.preflight_turn_off else R.string.preflight_turn_on
                    else -> R.string.preflight_fix
                }
            )
            // Captures the local val, so the callback gets the id this row was bound with.
            fix.setOnClickListener { callbacks?.onFix(actionId) }
        } else {
            fix.visibility = View.GONE
            // Hidden buttons also drop any listener.
            fix.setOnClickListener(null)
        }
    }

    private fun groupHeader(group: CheckGroup): TextView {
        val tv = TextView(context)
        // The when is exhaustive over CheckGroup, so adding a group constant requires a label
        // here.
        tv.text = when (group) {
            CheckGroup.FLIGHT -> context.getString(R.string.preflight_group_flight)
            CheckGroup.DETECTION -> context.getString(R.string.preflight_group_detection)
            CheckGroup.ROUTE -> context.getString(R.string.preflight_group_route)
        }
        tv.setTextColor(color(R.color.text_muted))
        tv.textSize = 10f
        tv.letterSpacing = 0.12f
        tv.isAllCaps = true
        tv.typeface = Typeface.MONOSPACE
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Converts dp to pixels: at density 2.0 the top margin is 20 px and the bottom margin is 4
        // px.
        lp.topMargin = (10 * tv.resources.displayMetrics.density).toInt()
        lp.bottomMargin = (2 * tv.resources.displayMetrics.density).toInt()
        tv.layoutParams = lp
        return tv
    }

    // ── sticky-highlight banner ───────────────────────────────────

    private fun renderBanner() {
        // Blocking reasons replace warnings only for planned flights. A free-fly shows warnings
        // even when reasons exist.
        val messages = if (plannedFlight && gate.reasons.isNotEmpty()) gate.reasons else gate.warnings
        // Runs on every render even when the list is empty, because that is when old entries
        // expire.
        val sticky = stabilise(messages)

        // Hidden only once nothing is still lingering, not as soon as the current list is empty.
        if (sticky.isEmpty()) {
            scrollBanner.visibility = View.GONE
            return
        }

        // Computed from the current gate, so reason text that lingers after the reasons clear
        // takes the amber tone.
        val blocking = plannedFlight && gate.reasons.isNotEmpty()
        val tone = color(if (blocking) R.color.danger else R.color.amber)
        scrollBanner.visibility = View.VISIBLE
        // Joins with the platform line separator so each message gets its own line.
        tvBanner.text = sticky.joinToString(System.lineSeparator()) { "⚠  $it" }
        tvBanner.setTextColor(tone)
        scrollBanner.setBackgroundColor(color(if (blocking) R.color.danger_bg else R.color.amber_bg))
    }

    /**
     * Keep messages visible for [BANNER_LINGER_MS] after they stop applying, so they
     * can be read before vanishing. The linger timer starts at the last time a message
     * was seen. Identity strips numbers so a changing figure in one message does not
     * keep two entries alive for one underlying issue.
     */
    private fun stabilise(current: List<String>): List<String> {
        val now = System.currentTimeMillis()
        // Same-identity messages overwrite each other: "GPS 7 sats" and then "GPS 9 sats" leave
        // one entry holding the newer text and time.
        for (m in current) bannerSeen[identityOf(m)] = m to now
        // Expiry is checked only during render, so a message stays until the first render more
        // than BANNER_LINGER_MS after it was last seen.
        bannerSeen.entries.removeAll { now - it.value.second > BANNER_LINGER_MS }
        // Output is sorted by identity key, not by insertion or evaluator order.
        return bannerSeen.entries.sortedBy { it.key }.map { it.value.first }
    }

    /**
     * Removes only digit runs, so "3.5 V" becomes ". V"; other punctuation stays part of the
     * identity.
     */
    private fun identityOf(message: String): String = message.replace(Regex("[0-9]+"), "")

    // ── gate ──────────────────────────────────────────────────────

    private fun applyGate() {
        val enabled = isStartEnabled()
        btnStart.isEnabled = enabled
        // A dimmed alpha marks the disabled state; the hint below explains it for planned flights.
        btnStart.alpha = if (enabled) 1f else 0.35f
        tvHint.text = when {
            !plannedFlight -> context.getString(R.string.preflight_freefly_note)
            enabled -> ""
            else -> context.getString(R.string.preflight_blocked_hint)
        }
        tvHint.setTextColor(color(if (!enabled && plannedFlight) R.color.danger else R.color.text_secondary))
        tvHint.visibility = if (tvHint.text.isNullOrBlank()) GONE else VISIBLE
    }

    /** Planned flights need a clean gate; a free-fly is always allowed. */
    private fun isStartEnabled(): Boolean = !plannedFlight || gate.canStart

    /** True when the palette check cannot be verified in software (PENDING). */
    fun needsPaletteByEye(): Boolean = items.any { it.id == "palette" && it.severity == CheckSeverity.PENDING }

    /**
     * Exhaustive over CheckSeverity, so a new severity needs a colour here.
     */
    private fun colorFor(s: CheckSeverity): Int = color(
        when (s) {
            CheckSeverity.PASS -> R.color.success
            CheckSeverity.WARN -> R.color.amber
            CheckSeverity.FAIL -> R.color.danger
            CheckSeverity.PENDING -> R.color.text_muted
        }
    )

    /**
     * Resolves against the view's context, so the active theme's resource values apply.
     */
    private fun color(res: Int): Int = ContextCompat.getColor(context, res)

    private companion object {
        // Milliseconds measured from the last render that reported a message.
        const val BANNER_LINGER_MS = 4000L
    }
}
