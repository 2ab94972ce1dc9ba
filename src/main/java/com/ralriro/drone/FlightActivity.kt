/*
 * Runs the in-flight screen: a live camera feed, a small satellite map, a telemetry ticker,
 * warning banners, a preflight checklist and, when launched with a mission id, a planned-mission
 * overlay. In onStart it starts and binds StreamService; once connected, the service pushes
 * frames, camera and pairing status and mission events here, while the view model's LiveData
 * pushes telemetry, detections and preflight inputs. Each telemetry update fans out to the status
 * bar, compass, map marker, ticker and banner stack. Map drawing waits for both the map style and
 * the mission config, whichever arrives last. Flight commands (return home, auto-landing and its
 * cancel) go straight to the DJI KeyManager.
 */
package com.ralriro.drone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.ralriro.drone.mission.CameraChoice
import com.ralriro.drone.mission.MissionConfig
import com.ralriro.drone.mission.MissionController
import com.ralriro.drone.mission.MissionState
import com.ralriro.drone.mission.MissionStore
import com.ralriro.drone.mission.RectangleMissionPlanner
import com.ralriro.drone.model.TelemetryState
import com.ralriro.drone.preflight.HealthLevel
import com.ralriro.drone.preflight.PreflightEvaluator
import com.ralriro.drone.preflight.PreflightInputs
import com.ralriro.drone.ui.CameraFeedView
import com.ralriro.drone.ui.CompassArcView
import com.ralriro.drone.ui.DetectionAlertView
import com.ralriro.drone.ui.FlightStatusBarView
import com.ralriro.drone.ui.MissionOverlayView
import com.ralriro.drone.ui.PreflightSheetView
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.Icon
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Flight screen: owns the map, starts and binds [StreamService] and observes
 * telemetry, detections and preflight state from [FlightViewModel].
 */
class FlightActivity : AppCompatActivity(), StreamService.StatusCallback {

    /**
     * Created lazily so the ViewModelProvider lookup happens after the activity is attached, on
     * first use in onCreate.
     */
    internal val viewModel: FlightViewModel by lazy { ViewModelProvider(this).get(FlightViewModel::class.java) }

    private lateinit var cameraFeedView: CameraFeedView
    private lateinit var flightStatusBar: FlightStatusBarView
    private lateinit var layoutPlaceholder: View
    private lateinit var tvPlaceholderStatus: TextView
    private lateinit var mapView: MapView

    private lateinit var detectionAlert: DetectionAlertView
    private lateinit var compassArc: CompassArcView

    private lateinit var btnCameraToggleContainer: View
    private lateinit var tvCamRgb: TextView
    private lateinit var tvCamIr: TextView
    private lateinit var btnSnapshot: ImageButton
    private lateinit var btnMute: ImageButton
    private lateinit var btnRth: View
    private lateinit var btnEmergencyStop: View
    private lateinit var tvTickerCoords: TextView
    private lateinit var tvTickerHome: TextView
    private lateinit var tvTickerWind: TextView

    private lateinit var bottomBarContainer: View
    private lateinit var bannerStack: LinearLayout

    // Emergency-landing banner (shown/hidden dynamically)
    private lateinit var bannerEmergencyLanding: View
    private lateinit var btnCancelEmergencyLanding: View
    private lateinit var btnMapToggle: ImageButton

    /**
     * False shows the collapsed 140x98 dp map; applyMapSize reads this flag to pick the size.
     */
    private var mapExpanded = false

    private lateinit var missionOverlay: MissionOverlayView
    private lateinit var preflightSheet: PreflightSheetView
    /**
     * The pending checklist refresh runnable, kept so it can be removed before a new one is posted
     * or when the sheet closes.
     */
    private var preflightTick: Runnable? = null
    /**
     * Disabled unless the checklist sheet is open, so Back keeps its default behaviour the rest of
     * the time.
     */
    private var preflightBackCallback: OnBackPressedCallback? = null

    // Map state
    private var mapboxMap: MapboxMap? = null
    /**
     * Null means free flight: the map follows the drone and no mission overlay or mission listener
     * is set up.
     */
    private var missionConfig: MissionConfig? = null
    /**
     * Set only inside the setStyle callback; markers and polylines are not added before it is
     * true.
     */
    private var mapStyleLoaded = false
    /**
     * Marker icons are built once on first use and reused for every marker update.
     */
    private var droneIconCache: Icon? = null
    private var startIconCache: Icon? = null

    /**
     * Guards against drawing the mission twice, since both the style callback and setupMissionMode
     * call drawMissionOverlay.
     */
    private var missionDrawnOnMap = false

    @Volatile private var lastFeedFrameMs = 0L

    /**
     * Only two chip states exist: true highlights IR, false highlights RGB for both the wide and
     * zoom lenses.
     */
    private var isThermalActive = true
    /**
     * True only between a confirmed LAND NOW tap and the end of the landing; together with
     * telemetry it decides whether the cancel-landing banner shows.
     */
    private var emergencyLandingRequested = false
    private var lastTelemetry: TelemetryState? = null
    /**
     * Keys of banners the user dismissed; a key is dropped once its condition clears, so the
     * banner comes back if the condition returns.
     */
    private val dismissedBanners = mutableSetOf<String>()
    /**
     * Local copy of the service preference, refreshed on connect and by
     * onDetectionDisplayPrefChanged, and fed into the checklist.
     */
    private var detectionDisplayDuringManual = true
    /**
     * Last inputs from the view model's preflight LiveData; buildPreflightInputs overlays local
     * knowledge on top of it.
     */
    private var latestPreflight: PreflightInputs = PreflightInputs()
    /**
     * Ensures the automatic free-fly checklist opens only once per activity instance, even if the
     * service reconnects.
     */
    private var freeFlyPreflightShown = false
    /**
     * Time of the first connected report in the current connection, or 0 while disconnected; the
     * sensor-settle check measures from it.
     */
    private var aircraftConnectedSinceMs = 0L

    /**
     * Non-null only while bound; every call through it uses ?. because it is cleared on disconnect
     * and in onStop.
     */
    private var streamService: StreamService? = null
    /**
     * serviceBound means onServiceConnected has run; bindingInitiated means bindService was called
     * but may not have connected yet. onStart checks both so it does not bind twice.
     */
    private var serviceBound = false
    private var bindingInitiated = false

    private val feedCallback = object : StreamService.CameraFeedCallback {
        // A frame arriving hides the placeholder; the visibility change is posted with
        // runOnUiThread because this callback is not assumed to run on the UI thread.
        override fun onFeedFrame(data: ByteArray, offset: Int, width: Int, height: Int) {
            // Stamped on every frame so the telemetry observer can tell if the feed has gone quiet
            // for a second or more.
            lastFeedFrameMs = System.currentTimeMillis()
            if (layoutPlaceholder.visibility == View.VISIBLE) {
                runOnUiThread { layoutPlaceholder.visibility = View.GONE }
            }
            // The frame is passed on as delivered; offset, width and height describe where the
            // RGBA pixels sit in the shared buffer.
            cameraFeedView.updateFrameRgba(data, offset, width, height)
        }
    }

    /**
     * Captured from the first GPS fix and never reset, so "HOME" distance is measured from where
     * this screen first saw the aircraft.
     */
    private var homeLat: Double? = null
    private var homeLon: Double? = null
    /**
     * Replaced on each position update: the old marker is removed and a new one is added.
     */
    private var droneMarker: Marker? = null
    private var homeMarker: Marker? = null
    private var homeIconCache: Icon? = null
    /**
     * While true, new detection events are dropped before they reach the alert view.
     */
    private var detectionMuted = false

    private val serviceConnection = object : ServiceConnection {
        // Order matters: callbacks are attached first so no status is missed, then the current
        // camera, preference and pairing state are read, and only then does the view model start
        // telemetry.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes StreamService returns its LocalBinder, i.e. an in-process bind.
            streamService = (service as StreamService.LocalBinder).service
            streamService!!.statusCallback = this@FlightActivity
            streamService!!.cameraFeedCallback = feedCallback
            // Detections from the phone (or the demo scripter) reach the view model's alert.
            streamService!!.messageCallback = DetectionForwarder(this@FlightActivity)
            // Camera source 0 is treated as thermal here, the same test buildPreflightInputs uses.
            isThermalActive = streamService!!.currentCameraSource == 0.toByte()
            updateCameraChip()
            detectionDisplayDuringManual = streamService!!.detectionDisplayDuringManual
            viewModel.updatePhoneConnected(streamService!!.pairStatus == PairStatus.PAIRED)
            serviceBound = true
            viewModel.startTelemetryUpdates()
            // With a mission loaded, the overlay is redrawn from the controller's current state
            // because a mission may already be running. Without one, the free-fly checklist opens
            // once.
            if (missionConfig != null) {
                streamService!!.missionController.listener = missionListener
                renderMission()
            } else {
                maybeShowFreeFlyPreflight()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Callbacks are cleared so the service holds no references to this activity after an
            // unexpected disconnect.
            if (streamService?.statusCallback === this@FlightActivity) streamService?.statusCallback = null
            streamService?.cameraFeedCallback = null
            streamService?.messageCallback = null
            streamService?.missionController?.listener = null
            if (bindingInitiated) unbindService(this)
            streamService = null
            serviceBound = false
            // Clearing bindingInitiated (after releasing the dead binding above) lets the next
            // onStart bind again.
            bindingInitiated = false
        }
    }

    private val missionListener = object : MissionController.Listener {
        // State and progress events both redraw the overlay from the controller's own fields
        // rather than from the event arguments.
        override fun onStateChanged(state: MissionState) {
            runOnUiThread { renderMission() }
        }
        override fun onProgress(currentWaypoint: Int, total: Int) {
            runOnUiThread { renderMission() }
        }
        // The countdown goes to the overlay directly and is replaced on the next renderMission.
        override fun onTakeoverCountdown(secondsRemaining: Int) {
            runOnUiThread { missionOverlay.showCountdown(secondsRemaining) }
        }
        override fun onError(message: String) {
            runOnUiThread {
                Toast.makeText(this@FlightActivity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * These status events are not acted on by this screen.
     */
    override fun onAircraftConnected(connected: Boolean) {}
    override fun onSdkStage(stage: SdkStage, failed: Boolean, errorMsg: String?) {}
    override fun onTelemetry(fps: Int, wsConnected: Boolean, latencyMs: Long, phoneIp: String, resolution: String) {}

    override fun onSimulatorState(enabled: Boolean, flying: Boolean) {
        super.onSimulatorState(enabled, flying)
    }

    /**
     * Pairing with the phone feeds the view model's phone-connected flag, which drives the "PHONE
     * DISCONNECTED" banner.
     */
    override fun onPairStatus(status: PairStatus, phoneIp: String) {
        viewModel.updatePhoneConnected(status == PairStatus.PAIRED)
    }

    /**
     * The checklist is re-rendered so its lens-match row follows the new source.
     */
    override fun onCameraSource(isThermal: Boolean) {
        isThermalActive = isThermal
        updateCameraChip()
        if (preflightSheet.visibility == View.VISIBLE) runOnUiThread { renderPreflight() }
    }

    /**
     * The user sees a fixed message; the reason from the service goes only to the log.
     */
    override fun onCameraSwitchFailed(reason: String) {
        Toast.makeText(this, "Lens switch not supported on this firmware", Toast.LENGTH_SHORT).show()
        Log.w(TAG, "Camera switch failed: $reason")
    }

    /**
     * Stores the preference only; the checklist picks it up on its next render.
     */
    override fun onDetectionDisplayPrefChanged(enabled: Boolean) {
        detectionDisplayDuringManual = enabled
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps the screen awake for the whole flight.
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The Mapbox instance must exist before setContentView inflates the MapView.
        Mapbox.getInstance(this)
        setContentView(R.layout.activity_flight)

        cameraFeedView = findViewById(R.id.cameraFeed)
        flightStatusBar = findViewById(R.id.flightStatusBar)
        layoutPlaceholder = findViewById(R.id.layoutPlaceholder)
        tvPlaceholderStatus = findViewById(R.id.tvPlaceholderStatus)
        mapView = findViewById(R.id.mapView)
        detectionAlert = findViewById(R.id.detectionAlert)
        compassArc = findViewById(R.id.compassArc)
        btnCameraToggleContainer = findViewById(R.id.btnCameraToggleContainer)
        tvCamRgb = findViewById(R.id.tvCamRgb)
        tvCamIr = findViewById(R.id.tvCamIr)
        btnSnapshot = findViewById(R.id.btnSnapshot)
        btnMute = findViewById(R.id.btnMute)
        btnRth = findViewById(R.id.btnRth)
        btnEmergencyStop = findViewById(R.id.btnEmergencyStop)
        tvTickerCoords = findViewById(R.id.tvTickerCoords)
        tvTickerHome = findViewById(R.id.tvTickerHome)
        tvTickerWind = findViewById(R.id.tvTickerWind)
        bottomBarContainer = findViewById(R.id.bottomBarContainer)
        bannerStack = findViewById(R.id.bannerStack)
        bannerEmergencyLanding = findViewById(R.id.bannerEmergencyLanding)
        btnCancelEmergencyLanding = findViewById(R.id.btnCancelEmergencyLanding)
        btnMapToggle = findViewById(R.id.btnMapToggle)
        missionOverlay = findViewById(R.id.missionOverlay)
        preflightSheet = findViewById(R.id.preflightSheet)

        // MapView needs each activity lifecycle call forwarded; this and the calls in onStart to
        // onDestroy keep it in step.
        mapView.onCreate(savedInstanceState)
        setupMap()
        // Applies the collapsed size at start-up, since mapExpanded begins false.
        applyMapSize()

        // Shows the default thermal chip until the service reports the real source.
        updateCameraChip()
        updateMuteIcon()

        // ── Camera toggle ────────────────────────────────────────────────
        btnCameraToggleContainer.setOnClickListener { onCameraToggleClicked() }

        // ── Snapshot ─────────────────────────────────────────────────────
        btnSnapshot.setOnClickListener { saveSnapshot() }

        // ── Mute (detection dismissal) ───────────────────────────────────
        btnMute.setOnClickListener { toggleMute() }

        // ── Return to home ───────────────────────────────────────────────
        btnRth.setOnClickListener { onRthClicked() }

        // ── Emergency landing ────────────────────────────────────────────
        btnEmergencyStop.setOnClickListener { onEmergencyStopClicked() }

        // ── Map expand / collapse ────────────────────────────────────────
        btnMapToggle.setOnClickListener { toggleMapSize() }

        // ── Cancel Landing ───────────────────────────────────────────────
        btnCancelEmergencyLanding.setOnClickListener { cancelEmergencyLanding() }

        // ── Observe telemetry ────────────────────────────────────────────
        viewModel.telemetry.observe(this) { state ->
            val wasLanding = lastTelemetry?.isEmergencyLanding == true
            lastTelemetry = state
            // lastTelemetry is kept so banner dismiss clicks can rebuild the stack without waiting
            // for the next update.
            flightStatusBar.bind(state)
            // No heading while the aircraft is disconnected.
            compassArc.heading = if (state.isAircraftConnected) state.headingDeg else null
            // (0, 0) is treated as "no fix" both here and in updateTicker.
            updateMapPosition(state.lat, state.lon)
            updateTicker(state)
            // Banners are rebuilt from scratch on every telemetry update.
            rebuildBanners(state)

            // Reset cancel-landing state once a landing the drone reported has ended; an update
            // before the drone reports the requested landing keeps it.
            if (wasLanding && !state.isEmergencyLanding) emergencyLandingRequested = false

            // Show/hide emergency landing banner
            bannerEmergencyLanding.visibility = if (state.isEmergencyLanding && emergencyLandingRequested)
                // Shown only for a landing this screen requested and that telemetry confirms.
                View.VISIBLE else View.GONE

            // Auto-show placeholder when simulator is active but feed has no frames
            val hasLiveFeed = System.currentTimeMillis() - lastFeedFrameMs < 1000L
            // Example: simulator on and last frame 1.2 s ago, so hasLiveFeed is false and the
            // placeholder returns. A frame within 1000 ms keeps it hidden. The text is set only
            // when switching from GONE, so repeated updates do not rewrite it.
            if (state.isSimulatorActive && !hasLiveFeed) {
                if (layoutPlaceholder.visibility == View.GONE) {
                    layoutPlaceholder.visibility = View.VISIBLE
                    tvPlaceholderStatus.text = "SIMULATOR ACTIVE — No camera feed"
                }
            }
        }

        // ── Observe detections ───────────────────────────────────────────
        viewModel.latestDetection.observe(this) { event ->
            if (detectionMuted) return@observe
            // A null event shows nothing, and events that arrive while muted are dropped, not
            // queued.
            event?.let { detectionAlert.show(it) }
        }

        viewModel.preflight.observe(this) { inputs ->
            latestPreflight = inputs
            // Only an explicit true starts the settle clock; false or null resets it to 0, so a
            // reconnect waits the full settle time again.
            if (inputs.aircraftConnected == true) {
                // The first connected timestamp is kept; later connected updates do not move it
                // forward.
                if (aircraftConnectedSinceMs == 0L) {
                    aircraftConnectedSinceMs = System.currentTimeMillis()
                }
            } else {
                aircraftConnectedSinceMs = 0L
            }
            // Inputs are stored even while the sheet is hidden, but only an open sheet is
            // re-rendered.
            if (preflightSheet.visibility == View.VISIBLE) {
                renderPreflight()
                applyPreflightChrome()
            }
        }

        // Preflight wiring comes before mission mode so the checklist callbacks exist before a
        // mission can ask for them.
        setupPreflight()
        setupMissionMode()
    }

    /**
     * The foreground-service start comes before the bind, so the service keeps running after
     * unbindService in onStop.
     */
    override fun onStart() {
        super.onStart()
        mapView.onStart()
        ContextCompat.startForegroundService(this, Intent(this, StreamService::class.java))
        // Skips binding when already bound or when a bind is still pending, so a fast stop/start
        // cannot bind twice.
        if (!serviceBound && !bindingInitiated) {
            bindService(Intent(this, StreamService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
            bindingInitiated = true
        }
        // An open checklist polls again after a stop, e.g. on return from the health screen.
        if (preflightSheet.visibility == View.VISIBLE) viewModel.startPreflightUpdates()
    }

    /**
     * Forwarded so the map's rendering follows the activity's visible state.
     */
    override fun onResume() { super.onResume(); mapView.onResume() }
    override fun onPause() { mapView.onPause(); super.onPause() }

    /**
     * Polling stops and service callbacks are detached before unbinding, so no update reaches the
     * activity while it is stopped.
     */
    override fun onStop() {
        viewModel.stopPreflightUpdates()
        viewModel.stopTelemetryUpdates()
        if (streamService?.statusCallback === this@FlightActivity) streamService?.statusCallback = null
        streamService?.cameraFeedCallback = null
        streamService?.messageCallback = null
        streamService?.missionController?.listener = null
        // A pending, not yet connected bind is also released, so its connection never reaches
        // the stopped activity.
        if (serviceBound || bindingInitiated) {
            if (bindingInitiated) unbindService(serviceConnection)
            serviceBound = false
            bindingInitiated = false
            streamService = null
        }
        mapView.onStop()
        super.onStop()
    }

    /**
     * Lets the MapView restore its camera and state after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        // Releases the feed view's frame bitmap after the map is torn down.
        cameraFeedView.recycle()   // release the frame bitmap
        super.onDestroy()
    }

    // ── Map ──────────────────────────────────────────────────────────────────

    private fun setupMap() {
        // The map arrives asynchronously; until then mapboxMap is null and map-dependent calls
        // return early.
        mapView.getMapAsync { map ->
            mapboxMap = map

            // The style loads asynchronously; its callback is the point where drawing is allowed,
            // and it catches up on any mission or home point that arrived earlier.
            map.setStyle(Style.Builder().fromJson(SATELLITE_STYLE)) { _ ->
                Log.d(TAG, "MapLibre satellite style loaded")
                mapStyleLoaded = true
                drawMissionOverlay()
                ensureHomeMarker()
            }

            // The built-in logo, attribution and compass are hidden; the screen has its own
            // compass arc.
            map.uiSettings.apply {
                isLogoEnabled = false
                isAttributionEnabled = false
                isCompassEnabled = false
            }
        }
    }

    /** Draws the mission rectangle, the planned route and its start marker once both the style and a config exist. */
    private fun drawMissionOverlay() {
        // Needs map, config and loaded style; it is called from both setupMissionMode and the
        // style callback, and only the later of the two actually draws.
        val map = mapboxMap ?: return
        val config = missionConfig ?: return
        if (!mapStyleLoaded || missionDrawnOnMap) return
        missionDrawnOnMap = true

        // Corners may be given in any order; min/max normalise them to NW, NE, SE, SW. Example:
        // corners (10, 20) and (11, 21) give ring (11,20), (11,21), (10,21), (10,20).
        val c1 = config.corner1
        val c2 = config.corner2
        val ring = listOf(
            LatLng(max(c1.lat, c2.lat), min(c1.lon, c2.lon)),
            LatLng(max(c1.lat, c2.lat), max(c1.lon, c2.lon)),
            LatLng(min(c1.lat, c2.lat), max(c1.lon, c2.lon)),
            LatLng(min(c1.lat, c2.lat), min(c1.lon, c2.lon))
        )
        // The first point is appended again to close the outline, since a polyline does not close
        // itself.
        map.addPolyline(PolylineOptions().addAll(ring + ring.first()).color(0xFF00D9FF.toInt()).width(2f))

        // The route is recomputed from the config with the same planner the mission uses, so the
        // drawn path matches the planned waypoints.
        val waypoints = RectangleMissionPlanner.planWaypoints(config)
        val route = waypoints.map { LatLng(it.lat, it.lon) }
        // An empty plan still draws the rectangle but adds no route or start marker.
        if (route.isNotEmpty()) {
            map.addPolyline(PolylineOptions().addAll(route).color(0xFFFFB300.toInt()).width(2.5f))
            map.addMarker(MarkerOptions().position(route.first()).icon(startIcon()))
        }

        // Adds the home marker too if a fix arrived before the style loaded.
        ensureHomeMarker()

        // The camera fits the rectangle and the route together, so a route that runs outside the
        // rectangle stays in view.
        val boundsBuilder = LatLngBounds.Builder()
        (ring + route).forEach { boundsBuilder.include(it) }
        val bounds = boundsBuilder.build()
        // Example: 24 dp at density 2.0 gives 48 px of padding around the fitted bounds.
        val padPx = (24 * resources.displayMetrics.density).toInt()
        // Fitting bounds needs the view's real size, so the camera moves now only if layout has
        // finished.
        if (mapView.isLaidOut && !mapView.isLayoutRequested) {
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padPx))
            } catch (_: Throwable) {
                // Fall back to centring on the bounds.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.center, 14.0))
            }
        } else {
            // Otherwise the fit waits for the first layout pass; the listener removes itself so it
            // runs only once.
            mapView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    v.removeOnLayoutChangeListener(this)
                    try {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padPx))
                    } catch (_: Throwable) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.center, 14.0))
                    }
                }
            })
        }
    }

    /**
     * Draws a filled dot with a white ring. Example: 16 dp at density 2.0 gives a 32 px bitmap,
     * centre 16, stroke 3 px and radius 13, so the stroke stays inside the bitmap.
     */
    private fun makeDotIcon(colorInt: Int, diameterDp: Float): Icon {
        val density = resources.displayMetrics.density
        // At least 8 px, so a very low density still yields a visible dot.
        val sizePx = (diameterDp * density).toInt().coerceAtLeast(8)
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = sizePx / 2f
        val strokePx = 1.5f * density
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorInt; style = Paint.Style.FILL }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = strokePx
        }
        canvas.drawCircle(cx, cx, cx - strokePx, fill)
        canvas.drawCircle(cx, cx, cx - strokePx, stroke)
        return IconFactory.getInstance(this).fromBitmap(bitmap)
    }

    /**
     * The three icon getters share one pattern: return the cached icon, or build it once and store
     * it.
     */
    private fun droneIcon(): Icon = droneIconCache ?: makeDotIcon(ContextCompat.getColor(this, R.color.cyan), 16f)
        .also { droneIconCache = it }

    private fun startIcon(): Icon = startIconCache ?: makeDotIcon(0xFFFFB300.toInt(), 10f)
        .also { startIconCache = it }

    private fun homeIcon(): Icon = homeIconCache ?: makeDotIcon(ContextCompat.getColor(this, R.color.success), 13f)
        .also { homeIconCache = it }

    /**
     * Called from the style callback, drawMissionOverlay and the first GPS fix; whichever supplies
     * the last missing piece adds the marker, and it is never added twice.
     */
    private fun ensureHomeMarker() {
        val map = mapboxMap ?: return
        if (!mapStyleLoaded || homeMarker != null) return
        val hLat = homeLat ?: return
        val hLon = homeLon ?: return
        homeMarker = map.addMarker(MarkerOptions().position(LatLng(hLat, hLon)).icon(homeIcon()))
    }

    /** Moves the drone marker and, in free flight, the camera. */
    private fun updateMapPosition(lat: Double, lon: Double) {
        // An exact (0, 0) position is skipped so the marker does not jump to that point before GPS
        // locks.
        if (lat == 0.0 && lon == 0.0) return   // no GPS fix yet
        val map = mapboxMap ?: return
        val pos = LatLng(lat, lon)
        // The old marker is removed before the new one is added, so only one drone dot is ever on
        // the map.
        droneMarker?.let { map.removeMarker(it) }
        droneMarker = map.addMarker(MarkerOptions().position(pos).icon(droneIcon()))
        // The camera follows the drone with an 800 ms animation at zoom 15.
        if (missionConfig == null) {
            // Free-fly: follow the drone. During a mission the route keeps the camera.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 15.0), 800)
        }
    }

    // ── Camera controls ──────────────────────────────────────────────────────

    private fun onCameraToggleClicked() {
        // Nothing happens until the service is bound.
        val service = streamService ?: return
        val current = service.currentLens
        // Cycles the lens: thermal to wide, wide to zoom, and any other source to thermal. Each
        // branch pairs the label for the toast with the switch call.
        val (name, apply) = when (current) {
            CameraVideoStreamSourceType.INFRARED_CAMERA ->
                "Wide RGB" to { service.switchToRgbSource(true) }
            CameraVideoStreamSourceType.WIDE_CAMERA ->
                "Zoom" to { service.switchToZoomSource(true) }
            else -> // ZOOM_CAMERA or anything else → next is thermal
                "Thermal" to { service.switchToThermalSource(true) }
        }
        // The toast names the requested lens at once; the real result arrives later through
        // onCameraSource or onCameraSwitchFailed.
        apply()
        Toast.makeText(this, name, Toast.LENGTH_SHORT).show()
    }

    /**
     * The selected chip takes the accent background with background-coloured text, and the other
     * takes accent text on a transparent background.
     */
    private fun updateCameraChip() {
        val cyan = ContextCompat.getColor(this, R.color.cyan)
        val bg = ContextCompat.getColor(this, R.color.background)
        if (isThermalActive) {
            tvCamIr.setBackgroundColor(cyan)
            tvCamIr.setTextColor(bg)
            tvCamRgb.setBackgroundColor(Color.TRANSPARENT)
            tvCamRgb.setTextColor(cyan)
        } else {
            tvCamRgb.setBackgroundColor(cyan)
            tvCamRgb.setTextColor(bg)
            tvCamIr.setBackgroundColor(Color.TRANSPARENT)
            tvCamIr.setTextColor(cyan)
        }
    }

    // ── Telemetry ticker ────────────────────────────────────────────────────

    private fun updateTicker(state: TelemetryState) {
        // Wind is updated first because it does not depend on a GPS fix.
        updateWindTicker(state)
        // Without a fix the ticker shows dashes and home is not captured.
        if (state.lat == 0.0 && state.lon == 0.0) {
            tvTickerCoords.text = "—, —"
            tvTickerHome.text = "HOME —"
            return
        }
        // Four decimal places, which is roughly 11 m of latitude.
        tvTickerCoords.text = String.format("%.4f, %.4f", state.lat, state.lon)

        // Capture home on first GPS fix
        if (homeLat == null) { homeLat = state.lat; homeLon = state.lon; ensureHomeMarker() }

        // The !! calls hold because homeLat and homeLon are set together just above.
        val dist = haversineMeters(homeLat!!, homeLon!!, state.lat, state.lon)
        // Under 1 m the bearing is skipped because direction over such a short distance is not
        // meaningful.
        if (dist < 1.0) {
            tvTickerHome.text = "HOME 0 m"
        } else {
            val bearing = bearingDeg(homeLat!!, homeLon!!, state.lat, state.lon)
            // Example: 123.4 m away at a bearing of 100° shows "HOME 123 m E".
            tvTickerHome.text = "HOME ${dist.roundToInt()} m ${cardinal(bearing)}"
        }
    }

    // ── Wind ticker ──────────────────────────────────────────────────────────

    private fun updateWindTicker(state: TelemetryState) {
        // A negative speed and a negative level both mean "unknown"; only when both are unknown
        // does the ticker show a dash.
        if (state.windSpeedMs < 0 && state.windLevel < 0) {
            tvTickerWind.text = "WIND —"; tvTickerWind.setTextColor(ContextCompat.getColor(this, R.color.text_secondary)); return
        }
        // A known speed is preferred over the level. Example: speed -1 with level 1 shows "WIND
        // GUSTY".
        tvTickerWind.text = if (state.windSpeedMs >= 0) {
            String.format("WIND %.1f m/s", state.windSpeedMs)
        } else {
            "WIND " + when (state.windLevel) { 1 -> "GUSTY"; 2 -> "STRONG"; else -> "CALM" }
        }
        // These are the same thresholds as the wind banner: level 2 or 12 m/s is danger, and level
        // 1 or 8 m/s is amber. Example: 9.0 m/s turns amber.
        val color = when {
            state.windLevel >= 2 || state.windSpeedMs >= PreflightEvaluator.WIND_FAIL_MS -> R.color.danger
            state.windLevel == 1 || state.windSpeedMs >= PreflightEvaluator.WIND_WARN_MS  -> R.color.amber
            else -> R.color.text_secondary
        }
        tvTickerWind.setTextColor(ContextCompat.getColor(this, color))
    }

    // ── Banners ──────────────────────────────────────────────────────────────

    private fun rebuildBanners(state: TelemetryState) {
        // Define all active banners
        val active = mutableListOf<BannerSpec>()

        // Example: 10% gives the critical banner and 20% the low one. A reading of 0 gives no
        // banner, since 0 falls outside both ranges.
        if (state.batteryPct in 1..14)
            active += BannerSpec("battery", R.color.danger, R.color.danger_bg,
                "⚡", "CRITICAL BATTERY — RTH recommended (${state.batteryPct}%)")
        else if (state.batteryPct in 15..24)
            active += BannerSpec("battery", R.color.amber, R.color.amber_bg,
                "⚡", "LOW BATTERY — RTH recommended (${state.batteryPct}%)")

        // A count of 0 raises no GPS banner; only 1 to 6 satellites count as weak.
        if (state.gpsSatCount in 1..6)
            active += BannerSpec("gps", R.color.amber, R.color.amber_bg,
                "◉", "WEAK GPS SIGNAL (${state.gpsSatCount} sats) — Fly with caution")

        // Both battery levels share the key "battery", so a dismissal covers whichever level is
        // showing until the battery condition clears.
        if (!state.isPhoneConnected)
            active += BannerSpec("phone", R.color.amber, R.color.amber_bg,
                "⌬", "PHONE DISCONNECTED — animal detection paused")

        // Wind banner
        when {
            /**
             * Danger is checked first, so a strong reading never also adds the amber banner; both
             * use the key "wind".
             */
            state.windLevel >= 2 || state.windSpeedMs >= PreflightEvaluator.WIND_FAIL_MS ->
                active += BannerSpec("wind", R.color.danger, R.color.danger_bg,
                    "≋", "STRONG WIND — Land or return home now")
            state.windLevel == 1 || state.windSpeedMs >= PreflightEvaluator.WIND_WARN_MS ->
                active += BannerSpec("wind", R.color.amber, R.color.amber_bg,
                    "≋", "WINDY — Expect the drone to drift off its route")
        }

        // Surface aircraft health warnings above NOTICE level.
        state.healthWarnings.forEach { w ->
            if (w.level == HealthLevel.NOTICE) return@forEach
            // Any level that is not NOTICE or SERIOUS is shown in amber.
            val danger = w.level == HealthLevel.SERIOUS
            // Each health code gets its own key, so dismissing one warning leaves the others
            // shown.
            active += BannerSpec("hms_${w.code}",
                if (danger) R.color.danger else R.color.amber,
                if (danger) R.color.danger_bg else R.color.amber_bg,
                "⚠", w.title.uppercase())
        }

        // Drop dismissed banners whose condition has cleared
        dismissedBanners.retainAll(active.map { it.key }.toSet())

        // The stack is fully rebuilt every time; banners are not updated in place.
        bannerStack.removeAllViews()
        val inflater = LayoutInflater.from(this)

        for (spec in active) {
            // Dismissed banners are skipped but stay in active, so their key survives retainAll
            // until the condition clears.
            if (spec.key in dismissedBanners) continue

            val banner = inflater.inflate(R.layout.view_banner, bannerStack, false)
            val accentColor = ContextCompat.getColor(this, spec.accent)

            banner.findViewById<View>(R.id.viewBannerAccent).setBackgroundColor(accentColor)
            banner.setBackgroundColor(ContextCompat.getColor(this, spec.bg))

            banner.findViewById<TextView>(R.id.tvBannerIcon).apply {
                text = spec.icon; setTextColor(accentColor)
            }
            banner.findViewById<TextView>(R.id.tvBannerText).apply {
                text = spec.text; setTextColor(accentColor)
            }
            banner.findViewById<TextView>(R.id.btnBannerDismiss).apply {
                setTextColor(accentColor)
                setOnClickListener {
                    dismissedBanners.add(spec.key)
                    // Rebuilds from the last telemetry so the banner disappears immediately.
                    lastTelemetry?.let { s -> rebuildBanners(s) }
                }
            }

            bannerStack.addView(banner)
        }
    }

    // ── Map expand / collapse ────────────────────────────────────────────────

    private fun toggleMapSize() {
        mapExpanded = !mapExpanded
        applyMapSize()
    }

    private fun applyMapSize() {
        val density = resources.displayMetrics.density
        // Expanded is exactly twice the collapsed size. Example: 280x196 dp at density 2.0 is
        // 560x392 px.
        val wDp = if (mapExpanded) 280f else 140f
        val hDp = if (mapExpanded) 196f else 98f
        // The view's existing layout params are changed in place and reassigned, so margins and
        // gravity from the layout file stay.
        mapView.layoutParams = mapView.layoutParams.also {
            it.width  = (wDp * density).toInt()
            it.height = (hDp * density).toInt()
        }
        // Needed so the new size takes effect at once.
        mapView.requestLayout()
    }

    // ── Detection mute ───────────────────────────────────────────────────────

    private fun toggleMute() {
        detectionMuted = !detectionMuted
        updateMuteIcon()
        // Muting also hides any alert already showing; unmuting shows nothing until the next
        // detection.
        if (detectionMuted) detectionAlert.dismiss()
        Toast.makeText(this,
            if (detectionMuted) "Detection alerts muted" else "Detection alerts on",
            Toast.LENGTH_SHORT).show()
    }

    private fun updateMuteIcon() {
        // The icon is tinted amber while muted and with the primary text colour otherwise.
        btnMute.setColorFilter(
            ContextCompat.getColor(this,
                if (detectionMuted) R.color.amber else R.color.text_primary)
        )
    }

    // ── Snapshot ─────────────────────────────────────────────────────────────

    private fun saveSnapshot() {
        // The feed view has no bitmap before the first frame.
        val bmp = cameraFeedView.getBitmap()
        if (bmp == null) {
            Toast.makeText(this, "No frame to capture", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // An app-specific external folder, which needs no storage permission.
            val dir = getExternalFilesDir("snapshots")
            // A one-second timestamp, so two snapshots in the same second write the same file
            // name.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(dir, "dca_$ts.png")
            // PNG ignores the quality value; `use` closes the stream even if compress throws.
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Toast.makeText(this, "Saved ${file.name}", Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Snapshot saved: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Snapshot failed", e)
            Toast.makeText(this, "Snapshot failed", Toast.LENGTH_SHORT).show()
        }
    }

    // ── Geo helpers ──────────────────────────────────────────────────────────

    private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine on a sphere of radius 6,371 km. Example: 0.001° of latitude comes out at about
        // 111 m.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * Initial great-circle bearing, clockwise from north.
     */
    private fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(Math.toRadians(lat2))
        val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
                sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(dLon)
        // atan2 returns -180..180; adding 360 and taking modulo 360 maps it to 0..360. Example:
        // -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    private fun cardinal(deg: Double): String {
        val dirs = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Sectors are 45° wide and centred on each direction. Examples: 100° gives (122.5 / 45) =
        // 2, "E"; 350° gives 8, which % 8 turns into "N".
        return dirs[((deg + 22.5) / 45).toInt() % 8]
    }

    // ── Pre-flight checklist ─────────────────────────────────────────────────

    private fun setupPreflight() {
        // Proceed, close, fix and health actions from the sheet are routed to the methods below.
        preflightSheet.callbacks = object : PreflightSheetView.Callbacks {
            override fun onProceed() = onPreflightPassed()
            override fun onClose() = hidePreflight()
            override fun onFix(actionId: String) = applyPreflightFix(actionId)
            override fun onOpenHealth() {
                startActivity(Intent(this@FlightActivity, HmsActivity::class.java))
            }
        }
        // The checklist can't be opened while a mission is active; outside a mission it opens in
        // planned mode whenever a config is loaded.
        flightStatusBar.onChecklistClick = {
            val inFlight = streamService?.missionController?.state?.isActive == true
            if (inFlight) {
                Toast.makeText(this, R.string.preflight_unavailable_in_flight, Toast.LENGTH_SHORT).show()
            } else {
                showPreflight(isPlanned = missionConfig != null)
            }
        }
        // Created disabled; showPreflight and hidePreflight switch it on and off so Back closes
        // the sheet only while it is open.
        preflightBackCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = hidePreflight()
        }
        onBackPressedDispatcher.addCallback(this, preflightBackCallback!!)
    }

    /** Free-fly mode has no Start button — run the checks once, on entry. */
    private fun maybeShowFreeFlyPreflight() {
        // Runs only in free flight and only once, on the first service connect.
        if (missionConfig == null && !freeFlyPreflightShown) {
            freeFlyPreflightShown = true
            showPreflight(isPlanned = false)
        }
    }

    /**
     * Order matters: the sheet is shown before polling starts, so the first render and the tick
     * see it as visible.
     */
    private fun showPreflight(isPlanned: Boolean) {
        preflightSheet.plannedFlight = isPlanned
        preflightSheet.visibility = View.VISIBLE
        preflightBackCallback?.isEnabled = true
        viewModel.startPreflightUpdates()
        renderPreflight()
        applyPreflightChrome()
        schedulePreflightTick()
    }

    /** Re-renders the checklist on a tick while the sensors settle; stops once they have. */
    private fun schedulePreflightTick() {
        // Any previous tick is removed first so reopening the sheet never leaves two refresh loops
        // running.
        preflightTick?.let { preflightSheet.removeCallbacks(it) }
        val tick = object : Runnable {
            override fun run() {
                // The loop ends when the sheet is hidden, even if removeCallbacks was missed.
                if (preflightSheet.visibility != View.VISIBLE) return
                renderPreflight()
                applyPreflightChrome()
                // Re-posts every PREFLIGHT_TICK_MS until the inputs report settled sensors.
                // Example: with the 8 s settle time that is about four refreshes after connect.
                if (!latestPreflight.sensorsSettled) {
                    preflightSheet.postDelayed(this, PREFLIGHT_TICK_MS)
                }
            }
        }
        preflightTick = tick
        preflightSheet.postDelayed(tick, PREFLIGHT_TICK_MS)
    }

    /**
     * Undoes showPreflight: stops the tick, hides the sheet, disables Back handling, stops polling
     * and restores the bottom bar.
     */
    private fun hidePreflight() {
        preflightTick?.let { preflightSheet.removeCallbacks(it) }
        preflightTick = null
        preflightSheet.visibility = View.GONE
        preflightBackCallback?.isEnabled = false
        viewModel.stopPreflightUpdates()
        applyPreflightChrome()
    }

    /**
     * While the checklist is open on the ground it hides the bottom bar.
     * While flying the bottom bar stays and the sheet is lifted above it.
     */
    private fun applyPreflightChrome() {
        // Null isFlying is treated as on the ground, so the sheet then covers the bottom bar.
        val checklistVisible = preflightSheet.visibility == View.VISIBLE
        val fullOver = checklistVisible && latestPreflight.isFlying != true

        // On the ground the bottom bar is hidden; while flying it stays visible and the sheet sits
        // above it.
        bottomBarContainer.visibility = if (fullOver) View.GONE else View.VISIBLE

        // Keep the sheet clear of the bottom bar when that stays visible.
        val sheetBottom =
            if (checklistVisible && !fullOver) (SAFETY_BAR_DP * resources.displayMetrics.density).toInt()
            else 0
        (preflightSheet.layoutParams as? FrameLayout.LayoutParams)?.let {
            // Layout params are reassigned only when the margin changes, to avoid a layout pass on
            // every tick. Example: 112 dp at density 2.0 gives a 224 px margin.
            if (it.bottomMargin != sheetBottom) {
                it.bottomMargin = sheetBottom
                preflightSheet.layoutParams = it
            }
        }
    }

    /**
     * In free flight this only closes the sheet. With a mission loaded, passing the checklist is
     * what starts it.
     */
    private fun onPreflightPassed() {
        hidePreflight()
        missionConfig?.let {
            MissionStore(this).markFlown(it.id)
            streamService?.missionController?.prepareAndStart(it)
        }
    }

    private fun applyPreflightFix(actionId: String) {
        // Unknown action ids are ignored.
        when (actionId) {
            PreflightEvaluator.FIX_HOME -> confirmSetHomePoint()
            PreflightEvaluator.TOGGLE_DETECTION_DISPLAY -> toggleDetectionDisplayDuringManual()
            PreflightEvaluator.FIX_PALETTE -> viewModel.setThermalPaletteWhiteHot { ok, err ->
                runOnUiThread {
                    // The palette result may arrive off the UI thread, hence runOnUiThread; an
                    // error text, when present, is added in brackets.
                    val msg = if (ok) getString(R.string.preflight_palette_fixed)
                    else getString(R.string.preflight_palette_fix_failed) + (err?.let { " ($it)" } ?: "")
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun toggleDetectionDisplayDuringManual() {
        // The local value changes even if the service is not bound, so the checklist reflects the
        // tap either way.
        val enabled = !detectionDisplayDuringManual
        streamService?.setDetectionDisplayDuringManual(enabled)
        detectionDisplayDuringManual = enabled
        if (preflightSheet.visibility == View.VISIBLE) renderPreflight()
    }

    private fun confirmSetHomePoint() {
        // Positive sets home to the aircraft and neutral sets it to the controller; both report
        // through reportHomeResult.
        AlertDialog.Builder(this)
            .setTitle(R.string.preflight_home_title)
            .setMessage(R.string.preflight_home_body)
            .setPositiveButton(R.string.preflight_home_aircraft) { _, _ ->
                viewModel.setHomeToAircraft { ok, err -> reportHomeResult(ok, err) }
            }
            .setNeutralButton(R.string.preflight_home_controller) { _, _ ->
                viewModel.setHomeToController { ok, err -> reportHomeResult(ok, err) }
            }
            .setNegativeButton(R.string.preflight_cancel, null)
            .show()
    }

    private fun reportHomeResult(ok: Boolean, err: String?) {
        // Results may arrive off the UI thread; the open checklist is refreshed so its home row
        // updates.
        runOnUiThread {
            val msg = if (ok) getString(R.string.preflight_home_set)
            else getString(R.string.preflight_home_failed) + (err?.let { " — $it" } ?: "")
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            if (preflightSheet.visibility == View.VISIBLE) renderPreflight()
        }
    }

    /**
     * Every render rebuilds the inputs, so local state such as lens and settle time is always
     * current.
     */
    private fun renderPreflight() = preflightSheet.render(buildPreflightInputs())

    /**
     * Merges the last polled inputs with what the activity knows locally:
     * planned and active lens, feed state, mission plan and sensor settle time.
     */
    private fun buildPreflightInputs(): PreflightInputs {
        // Free flight (no config) leaves the planned fields null and, where possible, falls back
        // to live values.
        val config = missionConfig
        val service = streamService
        val lens = service?.currentLens
        val lensKnown = lens != null
        // Thermal means source 0, and only when a lens is known; otherwise false.
        val liveIsThermal = lensKnown && service?.currentCameraSource == 0.toByte()
        // With a plan this is whether the planned camera is thermal; in free flight it is the live
        // lens.
        val thermalRelevant = config?.camera?.let { it == CameraChoice.THERMAL }
            ?: liveIsThermal
        // Null means "can't tell": no known lens or no plan. Otherwise it compares the planned
        // camera with whether the live source is thermal.
        val lensMatches = when {
            !lensKnown || config == null -> null
            config.camera == CameraChoice.THERMAL -> liveIsThermal
            else -> !liveIsThermal
        }
        // Rounded down to whole seconds.
        val flightSec = config?.let { RectangleMissionPlanner.estimateFlightSec(it).toInt() }
        // Sensors are trusted once the aircraft has been connected for SENSOR_SETTLE_MS.
        val sensorsSettled = latestPreflight.aircraftConnected == true &&
            aircraftConnectedSinceMs > 0L &&
            System.currentTimeMillis() - aircraftConnectedSinceMs >= SENSOR_SETTLE_MS
        // Only the listed fields are replaced; everything else keeps the polled value.
        return latestPreflight.copy(
            thermalRelevant = thermalRelevant,
            lensMatchesPlan = lensMatches,
            plannedCameraLabel = config?.let { lensLabel(it.camera) },
            activeLensLabel = lens?.let { activeLensLabel(it) },
            detectionDisplayDuringManual = detectionDisplayDuringManual,
            cameraFeedLive = service?.isCameraFeedLive(),
            plannedFlight = config != null,
            aircraftConnected = if (service != null && lastTelemetry?.isAircraftConnected == true) true else null,
            sensorsSettled = sensorsSettled,
            routeAltitudeM = config?.routeAltitudeM,
            rthAltitudeM = config?.rthAltitudeM ?: latestPreflight.rthAltitudeM,
            estimatedRouteSec = flightSec
        )
    }

    /**
     * The labels match activeLensLabel, so the sheet can show planned and active lenses side by
     * side.
     */
    private fun lensLabel(camera: CameraChoice): String = when (camera) {
        CameraChoice.THERMAL -> "Thermal"
        CameraChoice.WIDE -> "Colour (wide)"
    }

    /**
     * Any other source type shows a generic label.
     */
    private fun activeLensLabel(source: CameraVideoStreamSourceType): String = when (source) {
        CameraVideoStreamSourceType.INFRARED_CAMERA -> "Thermal"
        CameraVideoStreamSourceType.WIDE_CAMERA -> "Colour (wide)"
        CameraVideoStreamSourceType.ZOOM_CAMERA -> "Colour (zoom)"
        else -> "Camera"
    }

    // ── Planned mission mode ─────────────────────────────────────────────────

    private fun setupMissionMode() {
        // Without the extra the screen stays in free flight.
        val id = intent.getStringExtra(EXTRA_MISSION_ID) ?: return
        // An id with no stored config leaves the screen in free flight after the toast.
        val config = MissionStore(this).load(id)
        if (config == null) {
            Toast.makeText(this, R.string.flight_plan_not_found, Toast.LENGTH_LONG).show()
            return
        }
        missionConfig = config
        // Draws now if the style is already loaded; otherwise the style callback draws it.
        drawMissionOverlay()
        missionOverlay.visibility = View.VISIBLE
        // Shows an idle overlay until the service connects and renderMission reads the controller.
        missionOverlay.render(MissionState.IDLE, 0, 0)
        missionOverlay.callbacks = object : MissionOverlayView.Callbacks {
            // Start goes through a confirmation and then the checklist; pause and resume go
            // straight to the controller.
            override fun onStart() = confirmStartMission()
            override fun onPause() { streamService?.missionController?.pause() }
            override fun onResume() { streamService?.missionController?.resume() }
            override fun onAbort() = confirmAbortMission()
        }
    }

    private fun renderMission() {
        // Does nothing until the service is bound; onServiceConnected calls it again once bound.
        val controller = streamService?.missionController ?: return
        missionOverlay.render(controller.state, controller.currentWaypoint, controller.totalWaypoints)
    }

    /**
     * Needs both a bound controller and a config; confirming opens the checklist, and
     * onPreflightPassed then starts the mission.
     */
    private fun confirmStartMission() {
        val controller = streamService?.missionController ?: return
        val config = missionConfig ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.planned_flight_start_title)
            .setMessage(R.string.planned_flight_start_body)
            .setPositiveButton(R.string.planned_flight_start_confirm) { _, _ ->
                // Run the preflight checklist first; proceeding from it starts the mission.
                showPreflight(isPlanned = true)
            }
            .setNegativeButton(R.string.planned_flight_start_cancel, null)
            .show()
    }

    /**
     * The controller captured here is the one stopped on confirm, even if the service reconnects
     * while the dialog is open.
     */
    private fun confirmAbortMission() {
        val controller = streamService?.missionController ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.planned_flight_stop_title)
            .setMessage(R.string.planned_flight_stop_body)
            .setPositiveButton(R.string.planned_flight_stop_confirm) { _, _ ->
                controller.stop()
            }
            .setNegativeButton(R.string.planned_flight_start_cancel, null)
            .show()
    }

    // ── RTH / Emergency stop ─────────────────────────────────────────────────

    private fun onRthClicked() {
        // Confirmation before return-to-home; startGoHome runs only on the positive button.
        AlertDialog.Builder(this)
            .setTitle("Return To Home")
            .setMessage("Aircraft will fly to home point and land. Confirm?")
            .setPositiveButton("RTH") { _, _ -> startGoHome() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun startGoHome() {
        // Fire-and-forget SDK action with an empty parameter; its callbacks may come off the UI
        // thread, so toasts are posted with runOnUiThread.
        KeyManager.getInstance().performAction(
            KeyTools.createKey(FlightControllerKey.KeyStartGoHome),
            EmptyMsg(),
            object : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
                override fun onSuccess(result: EmptyMsg) {
                    Log.d(TAG, "RTH started")
                    runOnUiThread { Toast.makeText(this@FlightActivity, "Returning to home", Toast.LENGTH_SHORT).show() }
                }
                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "RTH failed: ${error.description()}")
                    runOnUiThread { Toast.makeText(this@FlightActivity, "RTH failed: ${error.description()}", Toast.LENGTH_LONG).show() }
                }
            }
        )
    }

    private fun onEmergencyStopClicked() {
        // Confirmation before the forced auto-landing.
        AlertDialog.Builder(this)
            .setTitle("Emergency Landing")
            .setMessage("Force immediate auto-landing now. Confirm?")
            .setPositiveButton("LAND NOW") { _, _ -> emergencyStop() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun emergencyStop() {
        // Set before the action so the cancel banner can show as soon as telemetry reports the
        // landing; a failed action clears it.
        emergencyLandingRequested = true
        KeyManager.getInstance().performAction(
            KeyTools.createKey(FlightControllerKey.KeyStartAutoLanding),
            EmptyMsg(),
            object : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
                override fun onSuccess(result: EmptyMsg) {
                    Log.d(TAG, "Emergency landing started")
                }
                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "Emergency landing failed: ${error.description()}")
                    emergencyLandingRequested = false
                }
            }
        )
    }

    /**
     * On success the flag is cleared, so the next telemetry update hides the banner even if the
     * aircraft still reports landing.
     */
    private fun cancelEmergencyLanding() {
        KeyManager.getInstance().performAction(
            KeyTools.createKey(FlightControllerKey.KeyStopAutoLanding),
            EmptyMsg(),
            object : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
                override fun onSuccess(result: EmptyMsg) {
                    Log.d(TAG, "Emergency landing cancelled")
                    emergencyLandingRequested = false
                    runOnUiThread {
                        Toast.makeText(this@FlightActivity, "Landing cancelled — you have control", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "Cancel landing failed: ${error.description()}")
                    runOnUiThread {
                        Toast.makeText(this@FlightActivity, "Could not cancel landing: ${error.description()}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }

    companion object {
        private const val TAG = "FlightActivity"
        /**
         * Intent extra holding the stored mission id, read by setupMissionMode.
         */
        const val EXTRA_MISSION_ID = "mission_id"

        /** Height reserved below the checklist sheet when the bottom bar stays visible. */
        private const val SAFETY_BAR_DP = 112f

        /** How soon after connect the sensors are trusted to read true at rest. */
        private const val SENSOR_SETTLE_MS = 8_000L

        /** Cadence of the live-sensor tick while the checklist stands open. */
        private const val PREFLIGHT_TICK_MS = 2_000L

        private const val FEED_LIVE_WINDOW_MS = 1_500L

        /** Esri World Imagery satellite tiles; the wizard's maps use the same style. */
        internal const val SATELLITE_STYLE = """
        {
          "version": 8,
          "sources": {
            "satellite": {
              "type": "raster",
              "tiles": ["https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"],
              "tileSize": 256,
              "attribution": "Esri, Maxar, Earthstar Geographics"
            }
          },
          "layers": [
            { "id": "satellite", "type": "raster", "source": "satellite" }
          ]
        }
    """
    }
}
