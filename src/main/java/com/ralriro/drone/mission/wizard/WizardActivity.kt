/*
 * Walks the user through four panels that build a survey plan. Two map taps fix the rectangle's
 * corners, generated sliders and option rows edit a MissionConfig, and the last panel draws the
 * planned route and its figures before saving. Every control writes into the single config field
 * through copy, while the corners stay apart in corner1 and corner2 until plan() joins them.
 * onCreate must load an existing plan before the controls are built, because each slider and
 * option row takes its starting value from config when it is built. Moving on from the area panel
 * is blocked until both corners exist, which lets the review and save steps assume the corners are
 * set.
 */
package com.ralriro.drone.mission.wizard

import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.ralriro.drone.FlightActivity
import com.ralriro.drone.R
import com.ralriro.drone.StreamService
import com.ralriro.drone.mission.CameraChoice
import com.ralriro.drone.mission.CompletionAction
import com.ralriro.drone.mission.GeoPoint
import com.ralriro.drone.mission.MissionConfig
import com.ralriro.drone.mission.MissionStore
import com.ralriro.drone.mission.PlanStats
import com.ralriro.drone.mission.RectangleMissionPlanner
import kotlin.math.roundToInt

/**
 * Where a plan is made: area (two corners on the map), route, capture and review, one step at a
 * time. Opened with [EXTRA_PLAN_ID] it edits that plan and saves it under the same id.
 */
class WizardActivity : AppCompatActivity() {

    /** One slider: its SeekBar runs in [step]s from [min], and its label shows the value. */
    class SliderHandle(
        private val seekBar: SeekBar,
        private val label: TextView,
        private val name: String,
        private val min: Double,
        private val step: Double,
        private val format: (Double) -> String,
    ) {
        /**
         * Maps the SeekBar position back onto the real scale, e.g. min 20, step 5 and progress 8
         * give 60.
         */
        val value: Double get() = min + seekBar.progress * step

        fun refreshLabel() {
            label.text = "$name  ${format(value)}"
        }
    }

    lateinit var reviewMapView: MapView
    /**
     * Holds the fit posted by the latest review render, so that the next render can cancel it
     * before it runs.
     */
    var reviewFitRunnable: Runnable? = null

    private lateinit var steps: List<View>
    private lateinit var tvStepIndicator: TextView
    private lateinit var tvStepTitle: TextView
    private lateinit var btnNext: TextView
    private lateinit var tvAreaInstruction: TextView
    private lateinit var tvAreaReadout: TextView
    private lateinit var etMissionName: EditText

    /**
     * Index into steps of the panel on show; renderArea reads it to decide whether it should
     * enable or disable Next.
     */
    private var step = 0
    private var areaMap: MapboxMap? = null
    private var reviewMap: MapboxMap? = null

    /** Every value but the corners; the corners are set by map taps. */
    private var config = MissionConfig(corner1 = GeoPoint(0.0, 0.0), corner2 = GeoPoint(0.0, 0.0))
    /**
     * corner2 is only ever set while corner1 is set, and Clear resets both, so corner2 != null
     * means both corners exist.
     */
    private var corner1: GeoPoint? = null
    private var corner2: GeoPoint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mapbox has to be initialised before setContentView inflates the layout's MapViews.
        Mapbox.getInstance(this)
        setContentView(R.layout.activity_wizard)
        steps = listOf(R.id.stepArea, R.id.stepRoute, R.id.stepCapture, R.id.stepReview).map { findViewById(it) }
        tvStepIndicator = findViewById(R.id.tvStepIndicator)
        tvStepTitle = findViewById(R.id.tvStepTitle)
        btnNext = findViewById(R.id.btnNext)
        tvAreaInstruction = findViewById(R.id.tvAreaInstruction)
        tvAreaReadout = findViewById(R.id.tvAreaReadout)
        etMissionName = findViewById(R.id.etMissionName)
        reviewMapView = findViewById(R.id.reviewMapView)

        // Editing: start from the stored plan, corners included.
        intent.getStringExtra(EXTRA_PLAN_ID)?.let { MissionStore(this).load(it) }?.let {
            // If there is no id, or load returns null, the wizard keeps its defaults and starts a
            // new plan.
            config = it
            corner1 = it.corner1
            corner2 = it.corner2
            etMissionName.setText(it.name)
        }

        // These builders run after the stored plan is loaded: the area map centres on corner1, and
        // each slider reads its starting value from config.
        setupAreaMap(findViewById(R.id.mapView))
        // The review map is only stored here; renderReview draws on it when the last panel is
        // shown and skips the map while it is still null.
        reviewMapView.getMapAsync { map -> reviewMap = map.also { it.setStyle(Style.Builder().fromJson(FlightActivity.SATELLITE_STYLE)) {} } }
        buildRouteStep(findViewById(R.id.routeContainer))
        buildCaptureStep(findViewById(R.id.captureContainer))

        findViewById<View>(R.id.btnClearArea).setOnClickListener {
            corner1 = null
            corner2 = null
            renderArea()
        }
        // Back on the first panel leaves the wizard without saving.
        findViewById<View>(R.id.btnBack).setOnClickListener { if (step == 0) finish() else showStep(step - 1) }
        // On the last panel Next becomes the save action; showStep relabels the button to match.
        btnNext.setOnClickListener { if (step == steps.size - 1) save() else showStep(step + 1) }
        renderArea()
        showStep(0)
    }

    // ── Area ─────────────────────────────────────────────────────────────

    private fun setupAreaMap(mapView: MapView) {
        val fix = lastKnownLocation()
        val warning = findViewById<TextView>(R.id.tvGpsWarning)
        // No fix, or one that is not from GPS or is coarser than 50 m, is only approximate.
        val approximate = fix == null || fix.provider != LocationManager.GPS_PROVIDER || fix.accuracy > 50f
        warning.setText(R.string.wizard_gps_approx)
        warning.visibility = if (approximate) View.VISIBLE else View.GONE
        // Centre preference: the existing first corner when editing, then the last location fix,
        // then the fixed default position from StreamService.
        val centre = corner1 ?: fix?.let { GeoPoint(it.latitude, it.longitude) }
            ?: GeoPoint(StreamService.SIM_DEFAULT_LAT, StreamService.SIM_DEFAULT_LON)
        mapView.getMapAsync { map ->
            areaMap = map
            map.setStyle(Style.Builder().fromJson(FlightActivity.SATELLITE_STYLE)) { renderArea() }
            map.addOnMapClickListener { point ->
                val tapped = GeoPoint(point.latitude, point.longitude)
                // The first tap sets one corner and the second the opposite one; Clear starts again.
                if (corner1 == null) corner1 = tapped else if (corner2 == null) corner2 = tapped
                // A third tap leaves both corners as they are, but it still redraws and returns
                // true to mark the click as handled.
                renderArea()
                true
            }
            // Recentring is handed to a layout listener with the chosen centre and AREA_ZOOM
            // instead of being done here.
            mapView.addOnLayoutChangeListener(RecentreLayoutListener(map, centre, AREA_ZOOM))
        }
    }

    /**
     * Returns the newest fix across all providers, by fix time. It returns null when there is no
     * fix or the lookup throws, e.g. a SecurityException without location permission.
     */
    private fun lastKnownLocation() = runCatching {
        val lm = getSystemService(LocationManager::class.java)
        lm.allProviders.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }.getOrNull()

    private fun renderArea() {
        val a = corner1
        val b = corner2
        tvAreaInstruction.text = when {
            a == null -> "Tap the map at one corner of the area"
            b == null -> "Now tap the opposite corner"
            else -> "Area set — tap Clear to start again"
        }
        // The size readout appears only once both corners exist. Dividing square metres by 10,000
        // gives hectares, e.g. 30,000 m² reads as 3.00 ha.
        if (a != null && b != null) {
            val (w, h) = RectangleMissionPlanner.rectSizeMeters(a, b)
            val ha = RectangleMissionPlanner.rectAreaSquareMeters(a, b) / 10_000.0
            tvAreaReadout.text = "%.0f m × %.0f m · %.2f ha".format(w, h, ha)
        } else {
            tvAreaReadout.text = ""
        }
        // Until the map is ready only the text is updated; the style-loaded callback in
        // setupAreaMap calls this again to draw.
        val map = areaMap ?: return
        // Markers and the outline are redrawn from scratch on each call, so the map never keeps a
        // corner that Clear removed.
        map.clear()
        listOfNotNull(a, b).forEach { map.addMarker(MarkerOptions().position(LatLng(it.lat, it.lon))) }
        if (a != null && b != null) map.addPolyline(PolylineOptions().addAll(ring(a, b)).color(AREA_COLOR).width(2f))
        // Only the area panel ties Next to the corners; on other panels showStep decides its
        // state.
        if (step == 0) btnNext.isEnabled = b != null
    }

    /**
     * Gives the closed outline of the rectangle: the two tapped corners, the two mixed corners,
     * and the first point again. For example a=(1,2) and b=(3,4) give
     * (1,2),(1,4),(3,4),(3,2),(1,2).
     */
    private fun ring(a: GeoPoint, b: GeoPoint) = listOf(
        LatLng(a.lat, a.lon), LatLng(a.lat, b.lon), LatLng(b.lat, b.lon), LatLng(b.lat, a.lon), LatLng(a.lat, a.lon),
    )

    // ── Route and capture ────────────────────────────────────────────────

    private fun buildRouteStep(container: LinearLayout) {
        // Each slider's callback replaces config with a copy, so the latest movement of any slider
        // wins. For example, route altitude runs from 20 to 120 m in 5 m steps, which is 21
        // positions.
        slider(container, "Route altitude", 20.0, 120.0, 5.0, config.routeAltitudeM, ::metres) { config = config.copy(routeAltitudeM = it) }
        slider(container, "Take-off altitude", 10.0, 100.0, 5.0, config.takeoffAltitudeM, ::metres) { config = config.copy(takeoffAltitudeM = it) }
        slider(container, "Speed", 1.0, 15.0, 0.5, config.speedMs, { "%.1f m/s".format(it) }) { config = config.copy(speedMs = it) }
        slider(container, "Overlap", 0.3, 0.9, 0.05, config.overlapFraction, ::percent) { config = config.copy(overlapFraction = it) }
        slider(container, "Return-home altitude", 20.0, 200.0, 5.0, config.rthAltitudeM, ::metres) { config = config.copy(rthAltitudeM = it) }
    }

    private fun buildCaptureStep(container: LinearLayout) {
        choice(container, "Camera", CameraChoice.entries, { config.camera }, { if (it == CameraChoice.THERMAL) "Thermal" else "Wide" }) {
            config = config.copy(camera = it)
        }
        // Float and Int fields go through Double sliders: confidence converts back with toFloat,
        // and the seconds values round to the nearest whole number.
        slider(container, "Detection confidence", 0.5, 0.95, 0.05, config.confidenceThreshold.toDouble(), ::percent) {
            config = config.copy(confidenceThreshold = it.toFloat())
        }
        slider(container, "Alert interval", 2.0, 60.0, 1.0, config.alertIntervalSec.toDouble(), ::seconds) {
            config = config.copy(alertIntervalSec = it.roundToInt())
        }
        slider(container, "Takeover timer", 5.0, 120.0, 5.0, config.takeoverTimerSec.toDouble(), ::seconds) {
            config = config.copy(takeoverTimerSec = it.roundToInt())
        }
        val actions = mapOf(
            CompletionAction.RETURN_HOME to "Return home",
            CompletionAction.LAND to "Land",
            CompletionAction.RETURN_TO_START_HOVER to "Hover at start",
        )
        // getValue throws if an entry has no label, so every CompletionAction needs one in
        // actions.
        choice(container, "When done", CompletionAction.entries, { config.onCompletion }, { actions.getValue(it) }) {
            config = config.copy(onCompletion = it)
        }
    }

    private fun slider(
        container: LinearLayout, name: String, min: Double, max: Double, step: Double, initial: Double,
        format: (Double) -> String, onChange: (Double) -> Unit,
    ) {
        val label = TextView(this)
        val seekBar = SeekBar(this)
        // The SeekBar counts steps, not values: e.g. overlap from 0.3 to 0.9 by 0.05 gives max 12.
        seekBar.max = ((max - min) / step).roundToInt()
        // A stored value outside the range is clamped first, so progress stays between 0 and max.
        // For example, 150 m on a 20–120 m slider lands on the last position.
        seekBar.progress = ((initial.coerceIn(min, max) - min) / step).roundToInt()
        val handle = SliderHandle(seekBar, label, name, min, step, format)
        // The label is filled once here; later updates come through the seek listener.
        handle.refreshLabel()
        seekBar.setOnSeekBarChangeListener(SliderSeekListener(handle, onChange))
        container.addView(label)
        container.addView(seekBar)
    }

    private fun <T> choice(
        container: LinearLayout, name: String, options: List<T>, current: () -> T, label: (T) -> String, onPick: (T) -> Unit,
    ) {
        container.addView(TextView(this).apply { text = name })
        val row = LinearLayout(this)
        val views = options.map { option -> TextView(this).apply { text = label(option) } }
        fun paint() = views.forEachIndexed { i, v ->
            v.setBackgroundResource(if (options[i] == current()) R.drawable.bg_method_selected else R.drawable.bg_method_unselected)
        }
        views.forEachIndexed { i, v ->
            v.setPadding(24, 12, 24, 12)
            // onPick runs first, so paint, which reads current(), sees the new choice and
            // highlights it.
            v.setOnClickListener { onPick(options[i]); paint() }
            row.addView(v)
        }
        paint()
        container.addView(row)
    }

    private fun metres(v: Double) = "%.0f m".format(v)
    /**
     * Fractions show as whole percentages, e.g. 0.65 gives "65%"; the %% in the pattern is a
     * literal percent sign.
     */
    private fun percent(v: Double) = "%.0f%%".format(v * 100)
    private fun seconds(v: Double) = "%.0f s".format(v)

    // ── Steps and review ─────────────────────────────────────────────────

    private fun showStep(index: Int) {
        step = index
        steps.forEachIndexed { i, v -> v.visibility = if (i == index) View.VISIBLE else View.GONE }
        tvStepIndicator.text = "Step ${index + 1} of ${steps.size}"
        tvStepTitle.text = STEP_TITLES[index]
        btnNext.text = if (index == steps.size - 1) "Save plan" else "Next"
        // Moving on from the area panel needs both corners, which is what makes the !! in plan()
        // hold on later panels.
        btnNext.isEnabled = index != 0 || corner2 != null
        // The review is recomputed each time its panel is shown, so it reflects any changes made
        // on earlier panels.
        if (index == steps.size - 1) renderReview()
    }

    /** The plan as it stands: the chosen values on the tapped corners. */
    private fun plan() = config.copy(corner1 = corner1!!, corner2 = corner2!!)

    private fun renderReview() {
        val plan = plan()
        val stats = PlanStats.compute(plan)
        findViewById<TextView>(R.id.tvReviewSummary).text =
            "${stats.waypoints} waypoints · %.2f km · %.2f ha".format(stats.routeKm, stats.areaHectares)
        findViewById<TextView>(R.id.tvReviewRouteInfo).text =
            "About %.0f min · %d battery(ies) · %s camera".format(stats.estimateMin, stats.batteries, plan.camera.name.lowercase())
        // Without a ready map, only the text figures are shown.
        val map = reviewMap ?: return
        map.clear()
        val route = RectangleMissionPlanner.planWaypoints(plan).map { LatLng(it.lat, it.lon) }
        val ring = ring(plan.corner1, plan.corner2)
        map.addPolyline(PolylineOptions().addAll(ring).color(AREA_COLOR).width(2f))
        // An empty route draws only the outline; the bounds below still get the five ring points.
        if (route.isNotEmpty()) map.addPolyline(PolylineOptions().addAll(route).color(ROUTE_COLOR).width(2.5f))
        val bounds = LatLngBounds.Builder().apply { (ring + route).forEach { include(it) } }.build()
        // Cancels a fit still pending from an earlier render, so only the latest bounds are
        // applied.
        reviewFitRunnable?.let { reviewMapView.removeCallbacks(it) }
        // The padding is 24 dp in pixels, e.g. 48 px at density 2.0. The fit is posted to the
        // view's queue rather than run at once.
        val fit = FitReviewCameraRunnable(this, map, bounds, (24 * resources.displayMetrics.density).toInt())
        reviewFitRunnable = fit
        reviewMapView.post(fit)
    }

    private fun save() {
        // A blank or whitespace-only name falls back to the untitled string resource.
        val name = etMissionName.text.toString().trim().ifEmpty { getString(R.string.plan_untitled) }
        val plan = plan().copy(name = name, updatedAtMs = System.currentTimeMillis())
        // If the store fails, the wizard stays open and shows the error message, so the user can
        // try again.
        runCatching { MissionStore(this).save(plan) }
            .onSuccess { setResult(RESULT_OK); finish() }
            .onFailure { Toast.makeText(this, "Could not save the plan: ${it.message}", Toast.LENGTH_LONG).show() }
    }

    companion object {
        /** Id of the plan to edit; without it the wizard makes a new one. */
        const val EXTRA_PLAN_ID = "plan_id"

        private val STEP_TITLES = listOf("Survey area", "Route", "Capture", "Review")
        private const val AREA_ZOOM = 15.0
        /**
         * Colours are ARGB. The literals exceed Int's range, and toInt keeps the bits, with alpha
         * FF making them opaque.
         */
        private const val AREA_COLOR = 0xFF00D9FF.toInt()
        private const val ROUTE_COLOR = 0xFFFFB300.toInt()
    }
}
