package com.ralriro.drone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.os.HandlerCompat

import com.ralriro.drone.mission.MissionController
import com.ralriro.drone.mission.MissionState
import com.ralriro.drone.model.DetectionEvent

import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.simulator.InitializationSettings
import dji.v5.manager.aircraft.simulator.SimulatorManager
import dji.v5.manager.aircraft.simulator.SimulatorStatusListener
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.manager.interfaces.SDKManagerCallback

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import java.net.URI
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class StreamService : Service() {

    companion object {
        const val TAG                            = "StreamService"
        const val CHANNEL_ID                     = "dca_stream_channel"
        const val NOTIF_ID                       = 1
        const val PAIR_TIMEOUT_MS                = 30_000L   // give up pairing after 30 s
        private const val DETECTION_PREFS_NAME = "dca_detection_prefs"
        private const val PREF_DETECTION_DISPLAY_MANUAL = "detection_display_manual"
        // Demo-rehearsal constants (synthetic demo-detection scripter)
        const val DEMO_SURVEY_SETTLE_MS          = 4_000L
        const val DEMO_DETECTION_INTERVAL_MS     = 8_000L
        const val DEMO_PAUSE_RETRY_MS            = 5_000L
        const val DEMO_PAUSE_HOLD_MS             = 10_000L
        /** The synthetic feed stays silent for this long after the last real camera frame. */
        const val REAL_FRAME_GRACE_MS            = 700L
        private const val CAMERA_FEED_LIVE_MS   = 1_500L

        const val TARGET_FPS         = 5
        const val FRAME_INTERVAL_MS  = 1000L / TARGET_FPS
        const val UDP_BEACON_PORT    = 8889   // WS port is 8888

        /** Long-edge ceiling for frames sent over the wire. */
        const val STREAM_MAX_LONG_EDGE  = 640

        /** Simulator seed used when neither the aircraft nor the phone has a location. */
        const val SIM_DEFAULT_LAT = -33.9249
        const val SIM_DEFAULT_LON = 18.4241

        /** True once the DJI SDK registered; reset in onDestroy() so a later
         *  registerSdk() runs the full init path again. */
        @Volatile
        var sdkInitialized = false
    }

    /** Binder used by MainActivity to reach this service. */
    inner class LocalBinder : Binder() {
        val service: StreamService get() = this@StreamService
    }

    private val binder = LocalBinder()

    // ── DJI SDK progress ──────────────────────────────────────────────────
    var sdkStage: SdkStage             = SdkStage.SDK;  private set
    var sdkFailed: Boolean             = false;          private set
    var sdkErrorMsg: String?           = null;           private set

    // ── Phone pairing ─────────────────────────────────────────────────────
    var pairStatus: PairStatus         = PairStatus.IDLE; private set
    var connectedPhoneIp: String       = "";             private set

    /**
     * Whether detections are displayed during manual flight.
     * Persisted; default on.
     */
    var detectionDisplayDuringManual: Boolean = true
        private set

    val isSyntheticFeedActive: Boolean get() = syntheticFeedActive
    val isDemoScripterActive: Boolean get() = demoScripterActive

    internal fun isCameraFeedLive(): Boolean =
        lastRealFrameMs > 0 && System.currentTimeMillis() - lastRealFrameMs < CAMERA_FEED_LIVE_MS

    fun setDetectionDisplayDuringManual(enabled: Boolean, fromPhone: Boolean = false) {
        detectionDisplayDuringManual = enabled
        val prefs = getSharedPreferences(DETECTION_PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(PREF_DETECTION_DISPLAY_MANUAL, enabled).apply()
        mainHandler.post { statusCallback?.onDetectionDisplayPrefChanged(enabled) }
        if (!fromPhone && wsClient?.isOpen == true) {
            wsClient?.sendText("""{"type":"detection_display","v":1,"enabled":$enabled}""")
        }
    }

    // ── Frame throttle / FPS ──────────────────────────────────────────────
    private var frameCount        = 0
    private var lastFpsTime       = System.currentTimeMillis()
    private var lastFrameSentMs   = 0L
    private var lastInterFrameMs  = 0L

    // ── Last-known GPS (updated by the telemetry tick; read on the frame threads) ──
    @Volatile private var lastLat = 0.0
    @Volatile private var lastLon = 0.0
    @Volatile private var lastAlt = 0.0

    /** Last encoded-frame-header log key (dims/source) — guards the once-per-change TX line. */
    private var lastHeaderKey   = ""
    /** Native frame dimensions of the last frame — reported through onTelemetry. */
    private var lastResolution  = ""

    // ── Camera subscription ───────────────────────────────────────────────
    // Stored to remove the NV21 subscription on onDestroy().
    // Even though the SDK is destroyed on process teardown, explicit removal is good practice.
    private var cameraListenerRef: ICameraStreamManager.CameraFrameListener? = null
    // Parallel RGBA_8888 subscription feeding the display CameraFeedCallback
    // only (never the WebSocket).
    private var rgbaListenerRef: ICameraStreamManager.CameraFrameListener? = null

    // ── Phone link ────────────────────────────────────────────────────────
    // Direct WS client to the phone found by ARP scan or UDP beacon.
    // @Volatile so writes on the discovery threads are visible to other threads.
    @Volatile private var wsClient: WsClient? = null

    // ── Camera feed callback (bridges frames to the display) ──────────────
    interface CameraFeedCallback {
        /** RGBA_8888 bytes starting at [offset]; width × height from callback params. */
        fun onFeedFrame(data: ByteArray, offset: Int, width: Int, height: Int)
    }
    var cameraFeedCallback: CameraFeedCallback? = null

    // ── Auto-mission controller ────────────────────────────────────────────
    // Lazy: initialised on first access.
    val missionController by lazy { MissionController(applicationContext) }

    // ── RC C1/C2/C3 camera source toggle ──────────────────────────────────
    // INFRARED_CAMERA → thermal (C1); WIDE_CAMERA → RGB (C2); ZOOM_CAMERA → zoom (C3).
    // Readback via the same typed key.
    private val cameraSourceKey: DJIKey<CameraVideoStreamSourceType> =
        KeyTools.createKey(CameraKey.KeyCameraVideoStreamSource, ComponentIndexType.LEFT_OR_MAIN)
    internal var currentLens: CameraVideoStreamSourceType? = null
        private set
    /** 0 = thermal, 1 = visible (wide/zoom) — set only by [applyCameraSource]. */
    internal var currentCameraSource: Byte = 0
        private set
    /** True once a camera-source read has succeeded (getValue or listener). Until then the
     *  first camera frame triggers a seed read. */
    @Volatile private var sourceSeeded = false
    /** True once camera-source value listening has been registered — guards against
     *  double-subscribe. */
    @Volatile private var cameraSourceListening = false
    /** True once RC hardware-state listening has been registered — guards against
     *  double-subscribe. */
    @Volatile private var rcButtonsListening = false

    // Edge-detection for C1/C2/C3 click booleans — only fire on 0→1 transition so a
    // long-held button doesn't repeatedly send the setValue command.
    private var lastC1 = false
    private var lastC2 = false
    private var lastC3 = false

    /**
     * DJI Simulator state, set by the enable/disable callbacks below.
     */
    var simulatorEnabled: Boolean = false
        internal set
    private var simulatorListenerRef: SimulatorStatusListener? = null

    /**
     * Demo-rehearsal synthetic feed and detection scripter.
     *
     * [syntheticFeedActive] supplies synthetic frames and an RGBA display buffer
     * while no real camera frames arrive.
     *
     * [demoScripterActive] injects a scripted sequence of detections and
     * stop/resume commands through the inbound-command path.
     */
    @Volatile private var syntheticFeedActive = false
    @Volatile private var demoScripterActive  = false
    /** Thread that emits synthetic frames; null when inactive. */
    @Volatile private var syntheticFeedThread: Thread? = null
    /** Scripted-detection thread; null when inactive. */
    @Volatile private var demoScripterThread: Thread? = null
    /** Index into the synthetic frame cycle. */
    private var syntheticTick = 0
    private val syntheticFrames = SyntheticFrameSource()
    private val demoScripter = DemoScripter()
    /**
     * Wall-clock of the most recent REAL camera/display callback. While within
     * [REAL_FRAME_GRACE_MS] the synthetic feed stays silent.
     */
    @Volatile private var lastRealFrameMs = 0L

    private val mainHandler = Handler(Looper.getMainLooper())

    // Sends telemetry every 2 s once the SDK is registered.
    private val telemetryRunnable = object : Runnable {
        override fun run() {
            sendTelemetryJson()
            mainHandler.postDelayed(this, 2000)
        }
    }

    // ── Discovery state ────────────────────────────────────────────────────
    private var arpScanThread: Thread? = null
    private var udpListenerThread: Thread? = null
    private var udpSocket: DatagramSocket? = null

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        detectionDisplayDuringManual = getSharedPreferences(DETECTION_PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PREF_DETECTION_DISPLAY_MANUAL, true)
        @Suppress("DEPRECATION")
        startForeground(NOTIF_ID, buildNotification("DCA starting"))

        startArpDiscovery()
        startUdpDiscovery()
        registerSdk()

        // Let the mission controller send JSON to the paired phone; dropped when no link is open.
        missionController.phoneSender = { json ->
            wsClient?.takeIf { it.isOpen }?.sendText(json)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent) = binder

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        KeyManager.getInstance().cancelListen(this)  // v5: listen(key, this, ...) keyed by owner
        cameraSourceListening = false  // next onCreate re-subscribes value listeners
        rcButtonsListening = false     // next onCreate re-subscribes RC button listeners
        syntheticFeedActive = false
        demoScripterActive = false
        stopSyntheticFeed()
        stopDemoScripter()
        unsubscribeFromFrames()
        stopArpDiscovery()
        stopUdpDiscovery()
        wsClient?.close()
        SDKManager.getInstance().destroy()
        // Reset the static flag so a later registerSdk() runs the full init path.
        sdkInitialized = false
    }

    // ── Notification ──────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "DCA link",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Keeps the drone camera stream alive in the background" }
        )
    }

    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("DCA")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()

    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIF_ID, buildNotification(text))
    }

    // ── Callbacks → Activity / Fragments ──────────────────────────────────
    interface StatusCallback {
        fun onSdkStage(stage: SdkStage, failed: Boolean, errorMsg: String? = null)
        fun onPairStatus(status: PairStatus, phoneIp: String)
        fun onAircraftConnected(connected: Boolean)
        fun onTelemetry(fps: Int, wsConnected: Boolean, latencyMs: Long, phoneIp: String, resolution: String)
        fun onDetectionDisplayPrefChanged(enabled: Boolean) {}
        /** Called on mainHandler when the active camera source changes. */
        fun onCameraSource(isThermal: Boolean) {}
        /** Called on mainHandler when a requested source write is rejected;
         *  [reason] is the SDK's error description. */
        fun onCameraSwitchFailed(reason: String) {}
        /** Called when the simulator state changes. [enabled] = sim on; [flying] = virtual flight active. */
        fun onSimulatorState(enabled: Boolean, flying: Boolean) {}
    }
    var statusCallback: StatusCallback? = null

    interface MessageCallback {
        fun onDetectionReceived(event: DetectionEvent)
    }
    var messageCallback: MessageCallback? = null

    // ── SDK broadcast helpers ─────────────────────────────────────────────
    private fun broadcastSdkStage(stage: SdkStage, failed: Boolean = false, errorMsg: String? = null) {
        sdkStage    = stage
        sdkFailed   = failed
        sdkErrorMsg = errorMsg
        updateNotification(
            when {
                failed                      -> "SDK registration failed"
                stage == SdkStage.READY     -> "Aircraft connected · streaming"
                stage == SdkStage.AIRCRAFT  -> "SDK registered · waiting for aircraft"
                stage == SdkStage.REGISTER  -> "Registering with DJI SDK"
                else                        -> "Initialising SDK"
            }
        )
        mainHandler.post { statusCallback?.onSdkStage(stage, failed, errorMsg) }
    }

    private fun broadcastPairStatus(status: PairStatus, ip: String = connectedPhoneIp) {
        pairStatus      = status
        connectedPhoneIp = ip
        mainHandler.post { statusCallback?.onPairStatus(status, ip) }
    }

    var aircraftConnected = false
        private set
    private fun broadcastAircraftConnected(connected: Boolean) {
        aircraftConnected = connected
        mainHandler.post { statusCallback?.onAircraftConnected(connected) }
    }

    // ── Phone discovery — continuous ARP scan loop ────────────────────────
    // Scans every 5 s so the pairing screen recovers automatically if the
    // phone connects mid-session.

    private fun startArpDiscovery() {
        arpScanThread = Thread {
            while (!Thread.currentThread().isInterrupted) {
                // Only scan when not already connected
                val connected = wsClient?.isOpen == true
                if (!connected) {
                    if (pairStatus != PairStatus.PAIRED && pairStatus != PairStatus.FAILED) {
                        broadcastPairStatus(PairStatus.SEARCHING)
                    }
                    scanArpAndConnect()
                }
                try {
                    Thread.sleep(5_000)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }.apply { isDaemon = true; name = "arp-scan"; start() }
    }

    private fun stopArpDiscovery() {
        arpScanThread?.interrupt()
        arpScanThread = null
    }

    // ── Phone discovery — UDP beacon listener ────────────────────────────
    // A datagram starting with "DCA:" on port 8889 triggers a connect to its sender.

    private fun startUdpDiscovery() {
        udpListenerThread = Thread {
            var sock: DatagramSocket? = null
            try {
                sock = DatagramSocket(UDP_BEACON_PORT)
                udpSocket = sock
                val buf   = ByteArray(64)
                Log.d(TAG, "UDP listener started on port $UDP_BEACON_PORT")
                while (!Thread.currentThread().isInterrupted) {
                    val pkt = DatagramPacket(buf, buf.size)
                    try {
                        sock.receive(pkt)
                    } catch (e: SocketException) {
                        break   // socket closed → stopUdpDiscovery called
                    }
                    val msg = String(pkt.data, 0, pkt.length).trim()
                    val ip  = pkt.address.hostAddress ?: continue
                    Log.d(TAG, "UDP beacon from $ip: $msg")
                    if (msg.startsWith("DCA:")) {
                        val alreadyOpen = wsClient?.isOpen == true
                        if (!alreadyOpen) tryConnect(ip)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "UDP listener stopped: ${e.message}")
            } finally {
                sock?.close()
                udpSocket = null
            }
        }.apply { isDaemon = true; name = "udp-listener"; start() }
    }

    private fun stopUdpDiscovery() {
        udpListenerThread?.interrupt()
        udpSocket?.close()   // causes in-progress receive() to throw SocketException
        udpSocket         = null
        udpListenerThread = null
    }

    /**
     * Try every IPv4 address in /proc/net/arp. The UDP listener may have already
     * connected; guard every IP iteration so we stop if that happens.
     */
    private fun scanArpAndConnect() {
        try {
            val lines = File(System.getProperty("dca.arp.table", "/proc/net/arp")).readLines().drop(1)
            val ips   = lines.mapNotNull { line ->
                val token = line.trim().split(Regex("\\s+")).getOrNull(0)
                if (token != null && token.matches(Regex("""\d+\.\d+\.\d+\.\d+"""))) token else null
            }
            Log.d(TAG, "ARP table IPs: $ips")
            for (ip in ips) {
                if (wsClient?.isOpen == true) return
                tryConnect(ip)
            }
        } catch (e: Exception) {
            Log.w(TAG, "ARP scan error: ${e.message}")
        }
    }

    private fun tryConnect(ip: String) {
        try {
            val uri    = URI.create("ws://$ip:${WsClient.PORT}")
            Log.d(TAG, "Trying phone at $uri")
            val client = WsClient(uri).also { c ->
                c.messageCallback = { msg -> handleIncomingJson(msg) }
                c.onOpenCallback = {
                    Log.d(TAG, "Phone connection open: $ip")
                    // Cancel the pair-fail timer — the phone is reachable.
                    mainHandler.removeCallbacks(pairFailRunnable)
                    // Close any stale second connection before swapping in.
                    wsClient?.let { old -> runCatching { old.close() } }
                    wsClient = c
                    broadcastPairStatus(PairStatus.PAIRED, ip)
                    updateNotification("Streaming to $ip")
                    // Push the persisted detection-display setting to the newly-paired phone.
                    c.sendText("""{"type":"detection_display","v":1,"enabled":$detectionDisplayDuringManual}""")
                }
                c.onCloseCallback = {
                    // Clear the stale reference, reset UI, and restart the pair-fail timer
                    // so a failed reconnect eventually times out and offers Retry.
                    if (wsClient === c) {
                        wsClient = null
                        broadcastPairStatus(PairStatus.SEARCHING)
                        schedulePairFailTimer()
                    }
                }
            }
            // connectBlocking returns false on failure rather than throwing.
            val connected = client.connectBlocking(2, TimeUnit.SECONDS)
            if (!connected) {
                runCatching { client.close() }
                // Start the timer while still searching, unless one is already running.
                if (pairStatus == PairStatus.SEARCHING && !HandlerCompat.hasCallbacks(mainHandler, pairFailRunnable)) {
                    schedulePairFailTimer()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Connect to $ip failed: ${e.message}")
        }
    }

    // ── Phone-pairing timeout ─────────────────────────────────────────────
    private val pairFailRunnable = Runnable {
        if (pairStatus == PairStatus.SEARCHING)
            broadcastPairStatus(PairStatus.FAILED)
    }

    private fun schedulePairFailTimer() {
        mainHandler.removeCallbacks(pairFailRunnable)
        mainHandler.postDelayed(pairFailRunnable, PAIR_TIMEOUT_MS)
    }

    /** Called by PairFragment's Retry button — cancels the timer and returns to searching. */
    fun retryPairing() {
        mainHandler.removeCallbacks(pairFailRunnable)
        broadcastPairStatus(PairStatus.SEARCHING)
        // arpScanThread is already looping; it will attempt a scan on its next cycle.
    }

    // ── SDK registration ──────────────────────────────────────────────────
    // Broadcasts progress through every stage.

    fun retryRegistration() {
        broadcastSdkStage(SdkStage.REGISTER)
        SDKManager.getInstance().registerApp()
    }

    private fun registerSdk() {
        // START_STICKY restart path: the SDK is already registered — skip init,
        // re-broadcast the current stage and re-subscribe frames.
        if (sdkInitialized) {
            Log.d(TAG, "SDK already initialized — skipping re-init (START_STICKY restart)")
            broadcastSdkStage(sdkStage)   // re-fire the current stage so new fragments render it
            subscribeToFrames()
            return
        }
        val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val apiKey  = appInfo.metaData?.getString("com.dji.sdk.API_KEY") ?: ""
        Log.d(TAG, "API key: (len=${apiKey.length})")

        broadcastSdkStage(SdkStage.SDK)

        SDKManager.getInstance().init(this, object : SDKManagerCallback {

            override fun onRegisterSuccess() {
                Log.d(TAG, "DJI SDK registered — waiting for aircraft")
                sdkInitialized = true
                broadcastSdkStage(SdkStage.AIRCRAFT)
                subscribeToFrames()
                mainHandler.postDelayed(telemetryRunnable, 2000)
            }

            override fun onRegisterFailure(error: IDJIError?) {
                val msg = error?.description() ?: "Unknown error"
                Log.e(TAG, "DJI SDK registration failed: $msg")
                broadcastSdkStage(SdkStage.REGISTER, failed = true, errorMsg = msg)
            }

            override fun onProductConnect(productId: Int) {
                Log.d(TAG, "Aircraft connected: $productId")
                broadcastSdkStage(SdkStage.READY)
                broadcastAircraftConnected(true)
                updateNotification("Aircraft connected")
                enablePerceptionObstacleAvoidance()
            }

            override fun onProductDisconnect(productId: Int) {
                Log.d(TAG, "Aircraft disconnected")
                broadcastAircraftConnected(false)
                // Drop back one stage — the connection may be re-established.
                if (sdkStage == SdkStage.READY) broadcastSdkStage(SdkStage.AIRCRAFT)
                updateNotification("Aircraft disconnected")
            }

            override fun onProductChanged(productId: Int) {}

            override fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int) {
                Log.d(TAG, "SDK init: $event  progress=$totalProcess%")
                // After init completes, kick off registration.
                if (event == DJISDKInitEvent.INITIALIZE_COMPLETE) {
                    broadcastSdkStage(SdkStage.REGISTER)
                    SDKManager.getInstance().registerApp()
                }
            }

            override fun onDatabaseDownloadProgress(current: Long, total: Long) {
                Log.d(TAG, "DB download: $current / $total bytes")
            }
        })
    }

    /**
     * Enable BRAKE obstacle avoidance. Wrapped defensively: a failure is logged by
     * the callback and a thrown exception is swallowed.
     */
    private fun enablePerceptionObstacleAvoidance() {
        runCatching {
            PerceptionManager.getInstance().setObstacleAvoidanceType(
                ObstacleAvoidanceType.BRAKE,
                object : CommonCallbacks.CompletionCallback {
                    override fun onSuccess() {
                        Log.d(TAG, "Obstacle avoidance enabled (BRAKE)")
                    }
                    override fun onFailure(error: IDJIError) {
                        Log.w(TAG, "Enable obstacle avoidance failed: ${error.description()}")
                    }
                }
            )
        }
    }

    // ── Camera frame subscription ─────────────────────────────────────────

    private fun subscribeToFrames() {
        // Read the current camera-source value and watch for changes.
        listenForCameraSource()

        // Subscribe to RC button hardware state so C1/C2/C3 switch the camera source.
        listenForRcButtons()

        val listener = object : ICameraStreamManager.CameraFrameListener {
            override fun onFrame(
                data: ByteArray, off: Int, len: Int,
                w: Int, h: Int, fmt: ICameraStreamManager.FrameFormat
            ) {
                val now = System.currentTimeMillis()
                lastRealFrameMs = now

                // Throttle to TARGET_FPS
                if (now - lastFrameSentMs < FRAME_INTERVAL_MS) return
                if (lastFrameSentMs > 0) lastInterFrameMs = now - lastFrameSentMs
                lastFrameSentMs = now

                // If the value subscription didn't seed a source yet, read it on this frame.
                if (!sourceSeeded) seedCameraSource()

                // NV21 for the visible lens, otherwise an 8-bit grayscale view; both bounded
                // to STREAM_MAX_LONG_EDGE.
                val payload = extractFramePayload(data, off, len, w, h, fmt.name)
                if (payload.pixels.isEmpty()) return

                // Log the TX frame header whenever it changes (dims / pixfmt / source).
                val hdrKey = "${payload.width}x${payload.height}/${payload.pixelFormat}/$currentCameraSource"
                if (hdrKey != lastHeaderKey) {
                    lastHeaderKey = hdrKey
                    lastResolution = "${w}×${h}"
                    Log.d(TAG, "TX header: ${payload.width}x${payload.height} pixfmt=${payload.pixelFormat} " +
                        "source=${currentCameraSource} (native ${w}x${h} ${fmt.name}, ${payload.pixels.size}B)")
                }

                // Ship the frame with the current camera source byte and the last GPS fix.
                wsClient?.sendFrame(
                    payload.pixels,
                    payload.width, payload.height, currentCameraSource,
                    payload.pixelFormat,
                    lastLat, lastLon, lastAlt.toFloat()
                )

                // FPS calculation and UI callback
                frameCount++
                if (now - lastFpsTime >= 1000) {
                    val fps = frameCount; frameCount = 0; lastFpsTime = now
                    val connected = wsClient?.isOpen == true
                    val latency   = lastInterFrameMs  // time between last two sent frames
                    mainHandler.post {
                        statusCallback?.onTelemetry(fps, connected, latency, connectedPhoneIp, lastResolution)
                    }
                }
            }
        }
        // Store ref so the subscription can be removed in onDestroy().
        cameraListenerRef = listener
        MediaDataCenter.getInstance().cameraStreamManager.addFrameListener(
            ComponentIndexType.LEFT_OR_MAIN,
            ICameraStreamManager.FrameFormat.NV21,
            listener
        )
        Log.d(TAG, "Subscribed to camera frames (NV21, LEFT_OR_MAIN)")
        // Parallel display-only RGBA_8888 subscription on the same stream.
        // These frames go to the CameraFeedCallback only, never to the WebSocket.
        val rgbaListener = object : ICameraStreamManager.CameraFrameListener {
            private var logged = false
            override fun onFrame(
                frameData: ByteArray, offset: Int, length: Int,
                width: Int, height: Int, format: ICameraStreamManager.FrameFormat
            ) {
                lastRealFrameMs = System.currentTimeMillis()
                if (!logged) {
                    logged = true
                    Log.d(TAG, "RGBA display feed: ${width}x$height format=${format.name}")
                }
                cameraFeedCallback?.onFeedFrame(frameData, offset, width, height)
            }
        }
        rgbaListenerRef = rgbaListener
        MediaDataCenter.getInstance().cameraStreamManager.addFrameListener(
            ComponentIndexType.LEFT_OR_MAIN,
            ICameraStreamManager.FrameFormat.RGBA_8888,
            rgbaListener
        )
        Log.d(TAG, "Subscribed to camera frames (RGBA_8888, for display — firmware-dependent)")
    }

    /**
     * Observe the camera video stream source key: a getValue seeds the current
     * source immediately and listen() keeps it in sync with external changes.
     */
    private fun listenForCameraSource() {
        if (cameraSourceListening) return
        cameraSourceListening = true
        // Seed current state immediately.
        val current = runCatching {
            KeyManager.getInstance().getValue(cameraSourceKey)
        }.getOrNull()
        applyCameraSource(current)
        // On change: any external switch updates currentCameraSource.
        KeyManager.getInstance().listen(cameraSourceKey, this) { _, new ->
            applyCameraSource(new)
        }
    }

    /** Synchronous seed read of the camera source, used on the first camera frame. */
    private fun seedCameraSource() {
        val current = runCatching {
            KeyManager.getInstance().getValue(cameraSourceKey)
        }.getOrNull()
        applyCameraSource(current)
    }

    /**
     * Apply a freshly-read camera source: update state, log it, and notify the UI
     * when the source byte changes. [currentCameraSource] is set only here.
     */
    private fun applyCameraSource(source: CameraVideoStreamSourceType?) {
        source ?: return
        sourceSeeded = true
        currentLens = source
        val isThermal = source == CameraVideoStreamSourceType.INFRARED_CAMERA
        val byte = if (isThermal) 0.toByte() else 1.toByte()
        if (byte != currentCameraSource) {
            currentCameraSource = byte
            Log.d(TAG, "Active camera lens → $source (frame source byte=$byte)")
            mainHandler.post { statusCallback?.onCameraSource(isThermal) }
        }
    }

    /** Switch the stream source to the thermal lens. With [notifyOnFailure] a
     *  rejected write is reported through [StatusCallback.onCameraSwitchFailed]. */
    internal fun switchToThermalSource(notifyOnFailure: Boolean = false) =
        switchCameraSource(CameraVideoStreamSourceType.INFRARED_CAMERA, notifyOnFailure)

    /** Switch the stream source to the wide (RGB) lens. */
    internal fun switchToRgbSource(notifyOnFailure: Boolean = false) =
        switchCameraSource(CameraVideoStreamSourceType.WIDE_CAMERA, notifyOnFailure)

    /** Switch the stream source to the zoom lens. */
    internal fun switchToZoomSource(notifyOnFailure: Boolean = false) =
        switchCameraSource(CameraVideoStreamSourceType.ZOOM_CAMERA, notifyOnFailure)

    /** Shared setValue path for the three lens types. currentCameraSource is only
     *  updated once the write succeeds (applyCameraSource). */
    private fun switchCameraSource(type: CameraVideoStreamSourceType, notifyOnFailure: Boolean) {
        KeyManager.getInstance().setValue(
            cameraSourceKey, type,
            object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    Log.d(TAG, "Camera source → $type")
                    applyCameraSource(type)
                }
                override fun onFailure(error: IDJIError) {
                    Log.w(TAG, "Camera source switch to $type failed: ${error.description()}")
                    if (notifyOnFailure) {
                        mainHandler.post {
                            statusCallback?.onCameraSwitchFailed(error.description())
                        }
                    }
                }
            }
        )
    }

    /**
     * Edge-detect C1/C2/C3 click transitions from the RC hardware state and switch
     * the camera source on each 0→1 transition:
     *   C1 → thermal
     *   C2 → RGB
     *   C3 → zoom
     *
     * Also listens to the button-event and custom-button keys, for logging only.
     */
    private fun listenForRcButtons() {
        if (rcButtonsListening) return
        rcButtonsListening = true

        val km = KeyManager.getInstance()

        // Primary: RcCustomButtonHardwareStatus click booleans.
        km.listen(
            KeyTools.createKey(RemoteControllerKey.KeyRcHardwareState),
            this
        ) { _, value ->
            val rc = value ?: return@listen
            val c1 = rc.isC1Click == true
            val c2 = rc.isC2Click == true
            val c3 = rc.isC3Click == true
            // Log on every transition so hardware tests can observe the surface.
            if (c1 != lastC1 || c2 != lastC2 || c3 != lastC3) {
                val c4 = rc.isC4Click
                val fd = rc.fiveDimensionPressStatus
                Log.d(TAG, "RC HardwareState: C1=$c1 C2=$c2 C3=$c3 C4=$c4 5D=$fd")
            }
            if (c1 && !lastC1) switchToThermalSource()  // C1 → thermal
            if (c2 && !lastC2) switchToRgbSource()      // C2 → RGB
            if (c3 && !lastC3) switchToZoomSource()     // C3 → long/zoom
            lastC1 = c1; lastC2 = c2; lastC3 = c3
        }

        // Diagnostic only: these keys are logged and never trigger a camera switch.
        km.listen(KeyTools.createKey(RemoteControllerKey.KeyRcButtonEventPro), this) { _, value ->
            Log.d(TAG, "RC ButtonEventPro: $value")
        }
        km.listen(KeyTools.createKey(RemoteControllerKey.KeyCustomButton1Down), this) { _, value ->
            Log.d(TAG, "RC CustomButton1Down=$value")
        }
        km.listen(KeyTools.createKey(RemoteControllerKey.KeyCustomButton2Down), this) { _, value ->
            Log.d(TAG, "RC CustomButton2Down=$value")
        }
        km.listen(KeyTools.createKey(RemoteControllerKey.KeyCustomButton3Down), this) { _, value ->
            Log.d(TAG, "RC CustomButton3Down=$value")
        }
        km.listen(KeyTools.createKey(RemoteControllerKey.KeyRCCustomButton4Down), this) { _, value ->
            Log.d(TAG, "RC CustomButton4Down=$value")
        }

        Log.d(TAG, "Listening for RC custom button presses (diagnostic: multiple keys)")
    }

    /** Unregister the frame listeners before the SDK tears down. */
    private fun unsubscribeFromFrames() {
        val mgr = MediaDataCenter.getInstance().cameraStreamManager
        cameraListenerRef?.let {
            mgr.removeFrameListener(it)
        }
        cameraListenerRef = null
        rgbaListenerRef?.let {
            mgr.removeFrameListener(it)
        }
        rgbaListenerRef = null
    }

    /**
     * What to ship over the wire for one camera frame:
     *
     *   • visible lens (source byte 1) with a complete NV21/YUV frame → NV21 bounded to
     *     [STREAM_MAX_LONG_EDGE], [FramePayload.pixelFormat] = 1.
     *   • otherwise → an 8-bit grayscale view bounded to [STREAM_MAX_LONG_EDGE],
     *     [FramePayload.pixelFormat] = 0.
     */
    private fun extractFramePayload(
        data: ByteArray, off: Int, len: Int, w: Int, h: Int, fmtName: String
    ): FramePayload {
        val isYuv = fmtName == "NV21" || fmtName == "YUV420_888"

        val isVisible = currentCameraSource == 1.toByte()

        if (isVisible && isYuv && len >= w * h * 3 / 2) return downscaleNv21(data, off, w, h)
        val gray = extractGrayscale(data, off, len, w, h, fmtName)
        return downscaleGray8(gray, w, h)
    }

    /**
     * Nearest-neighbour decimation of an 8-bit grayscale frame to within
     * [STREAM_MAX_LONG_EDGE] with even dimensions. Frames inside the ceiling, or
     * buffers shorter than w*h, pass through unchanged.
     */
    private fun downscaleGray8(gray: ByteArray, w: Int, h: Int): FramePayload {
        val long = maxOf(w, h)
        if (long <= STREAM_MAX_LONG_EDGE || gray.size < w * h) {
            return FramePayload(gray, WsClient.PIXEL_FORMAT_GRAY8, w, h)
        }
        val scale = STREAM_MAX_LONG_EDGE.toDouble() / long
        val outW = (Math.round(w * scale).toInt() and 0x7ffffffe).coerceAtLeast(2)
        val outH = (Math.round(h * scale).toInt() and 0x7ffffffe).coerceAtLeast(2)
        val out = ByteArray(outW * outH)
        for (y in 0 until outH) {
            val srcRow = (y * h / outH) * w
            val dstRow = y * outW
            for (x in 0 until outW) out[dstRow + x] = gray[srcRow + (x * w / outW)]
        }
        return FramePayload(out, WsClient.PIXEL_FORMAT_GRAY8, outW, outH)
    }

    /**
     * Nearest-neighbour decimation of an NV21 frame (luma + interleaved VU plane)
     * to within [STREAM_MAX_LONG_EDGE] with even dimensions, preserving the aspect
     * ratio. The VU plane is sampled in 2-byte pairs so V/U stay together.
     * Frames already inside the ceiling are copied verbatim.
     */
    private fun downscaleNv21(src: ByteArray, off: Int, w: Int, h: Int): FramePayload {
        val long = maxOf(w, h)
        if (long <= STREAM_MAX_LONG_EDGE) {
            val full = ByteArray(w * h * 3 / 2)
            System.arraycopy(src, off, full, 0, full.size)
            return FramePayload(full, WsClient.PIXEL_FORMAT_NV21, w, h)
        }
        val scale = STREAM_MAX_LONG_EDGE.toDouble() / long
        val outW = (Math.round(w * scale).toInt() and 0x7ffffffe).coerceAtLeast(2)
        val outH = (Math.round(h * scale).toInt() and 0x7ffffffe).coerceAtLeast(2)

        val ysrc = off   // Y plane begins at the frame offset
        val out = ByteArray(outW * outH * 3 / 2)
        // Y plane — nearest-neighbor sample of the source luma.
        for (y in 0 until outH) {
            val srcRow = ysrc + (y * h / outH) * w
            val dstRow = y * outW
            for (x in 0 until outW) {
                out[dstRow + x] = src[srcRow + (x * w / outW)]
            }
        }
        // UV plane — one (VU) pair per 2×2 luma block → (outW/2)×(outH/2) pairs.
        val uvDst = outW * outH
        val uvSrc = ysrc + w * h
        val sw = w / 2; val sh = h / 2
        val dw = outW / 2; val dh = outH / 2
        for (y in 0 until dh) {
            val srcRow = uvSrc + (y * sh / dh) * w
            val dstRow = uvDst + y * outW
            for (x in 0 until dw) {
                val from = srcRow + 2 * (x * sw / dw)     // (V,U) pair in source
                val to   = dstRow + 2 * x                 // (V,U) pair in output
                out[to] = src[from]
                out[to + 1] = src[from + 1]
            }
        }
        return FramePayload(out, WsClient.PIXEL_FORMAT_NV21, outW, outH)
    }

    /** A frame ready for the wire: pixels, [pixelFormat] (1 = NV21, 0 = gray8) and dims. */
    private class FramePayload(val pixels: ByteArray, val pixelFormat: Byte, val width: Int, val height: Int)

    /**
     * Convert a raw camera frame to an 8-bit grayscale buffer.
     *
     * NV21/YUV: the first w*h bytes are the Y (luminance) plane — take those directly.
     * Other formats: every 4th byte starting at off (R channel) when the buffer holds
     * 4 bytes per pixel, otherwise the first bytes verbatim.
     */
    private fun extractGrayscale(
        data: ByteArray, off: Int, len: Int, w: Int, h: Int, fmtName: String
    ): ByteArray {
        val pixels = w * h
        val isNV21 = fmtName == "NV21" || fmtName == "YUV420_888"
        return when {
            isNV21 -> {
                // First w*h bytes are the Y plane; copy them verbatim
                val size = minOf(pixels, len)
                ByteArray(size).also { System.arraycopy(data, off, it, 0, size) }
            }
            else -> {
                Log.w(TAG, "Non-YUV pixel format: $fmtName — R-channel extraction")
                if (len >= pixels * 4) ByteArray(pixels) { i -> data[off + i * 4] }
                else { val s = minOf(pixels, len); ByteArray(s).also { System.arraycopy(data, off, it, 0, s) } }
            }
        }
    }

    // ── Telemetry ─────────────────────────────────────────────────────────

    private fun sendTelemetryJson() {
        val km = KeyManager.getInstance()
        val ws = wsClient?.takeIf { it.isOpen } ?: return
        val loc  = km.getValue(KeyTools.createKey(FlightControllerKey.KeyAircraftLocation))
        val lat  = loc?.latitude  ?: 0.0
        val lon  = loc?.longitude ?: 0.0
        val alt  = km.getValue(KeyTools.createKey(FlightControllerKey.KeyAltitude)) ?: 0.0
        // Cache for the frame-send path (which runs on a different thread); must stay @Volatile.
        lastLat = lat; lastLon = lon; lastAlt = alt
        val battery = km.getValue(
            KeyTools.createKey(BatteryKey.KeyChargeRemainingInPercent, ComponentIndexType.LEFT_OR_MAIN)
        ) ?: 0
        val mode = km.getValue(KeyTools.createKey(FlightControllerKey.KeyFlightModeString)) ?: "UNKNOWN"
        ws.sendText(
            """{"type":"telemetry","lat":$lat,"lon":$lon,"alt":$alt,"battery":$battery,""" +
            """"mode":"${if (missionController.state.isActive) missionController.state.telemetryLabel else mode}","flightMode":"${if (missionController.state.isActive) "auto" else "manual"}"}"""
        )
    }

    // ── Inbound commands ──────────────────────────────────────────────────

    private fun handleIncomingJson(json: String) {
        runCatching {
        val obj = JSONObject(json)
        when (obj.getString("type")) {
            "detection" -> {
                val event = DetectionEvent(
                    species    = obj.getString("species"),
                    confidence = obj.getDouble("confidence").toFloat()
                )
                Log.d(TAG, "Detection: ${event.species} @ ${String.format("%.0f", event.confidence * 100)}%")
                mainHandler.post { messageCallback?.onDetectionReceived(event) }
            }
            "stop" -> missionController.onStopCommand(
                obj.optDoubleOrNull("lat"), obj.optDoubleOrNull("lng"), obj.optDoubleOrNull("alt")
            )
            "resume_mission", "resume" -> missionController.resume()
            "switch_camera" -> when (obj.optString("source", "thermal").lowercase()) {
                "rgb", "wide" -> switchToRgbSource()
                "thermal", "ir" -> switchToThermalSource()
                "zoom" -> switchToZoomSource()
                else -> {}
            }
            // The phone changed the detection-display setting → persist and notify the UI.
            "detection_display" -> setDetectionDisplayDuringManual(obj.optBoolean("enabled", true), fromPhone = true)
            else -> {}
        }
        }.onFailure { Log.w(TAG, "Bad incoming JSON: ${json.take(80)} — ${it.message}") }
    }

    /** Parse an optional double field, treating an absent key, a JSON null or NaN as omitted. */
    private fun JSONObject.optDoubleOrNull(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        val v = optDouble(key)
        return if (v.isNaN()) null else v
    }

    // ── Simulator ─────────────────────────────────────────────────────────

    /**
     * Returns true if the DJI Simulator is currently enabled, read live from
     * [SimulatorManager]; false if the read fails.
     */
    fun isSimulatorEnabled(): Boolean =
        runCatching { SimulatorManager.getInstance().isSimulatorEnabled() }.getOrNull() ?: false

    /**
     * Enable the DJI Simulator at the seeded location (see [seedSimLocation]).
     * Async; the state listener fires [StatusCallback.onSimulatorState].
     */
    private fun enableSimulatorInternal() {
        val seed = seedSimLocation()
        val settings = InitializationSettings.createInstance(seed, 12)
        val status = SimulatorStatusListener { state ->
            simulatorEnabled = true
            mainHandler.post { statusCallback?.onSimulatorState(true, state.isFlying) }
        }
        val mgr = SimulatorManager.getInstance()
        simulatorListenerRef = status
        mgr.addSimulatorStateListener(status)
        mgr.enableSimulator(settings, object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                Log.d(TAG, "Simulator enabled at ${seed.latitude},${seed.longitude}")
                simulatorEnabled = true
                mainHandler.post { statusCallback?.onSimulatorState(true, false) }
            }
            override fun onFailure(error: IDJIError) {
                Log.w(TAG, "enableSimulator failed: ${error.description()}")
                mgr.removeSimulatorStateListener(status)
                simulatorListenerRef = null
                mainHandler.post { statusCallback?.onSimulatorState(false, false) }
            }
        })
    }

    /**
     * Disable the DJI Simulator. Async; success fires [StatusCallback.onSimulatorState].
     */
    private fun disableSimulatorInternal() {
        val mgr = SimulatorManager.getInstance()
        simulatorListenerRef?.let { mgr.removeSimulatorStateListener(it) }
        simulatorListenerRef = null
        mgr.disableSimulator(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                Log.d(TAG, "Simulator disabled")
                simulatorEnabled = false
                mainHandler.post { statusCallback?.onSimulatorState(false, false) }
            }
            override fun onFailure(error: IDJIError) {
                Log.w(TAG, "disableSimulator failed: ${error.description()}")
            }
        })
    }

    /**
     * Simulator seed: the aircraft location if known and non-zero, else the newest
     * last-known location from any phone provider, else the fixed default coordinate.
     */
    private fun seedSimLocation(): LocationCoordinate2D {
        val fromKey = runCatching {
            KeyManager.getInstance()
                .getValue(KeyTools.createKey(FlightControllerKey.KeyAircraftLocation))
        }.getOrNull()
        if (fromKey != null && (fromKey.latitude != 0.0 || fromKey.longitude != 0.0)) {
            return LocationCoordinate2D(fromKey.latitude, fromKey.longitude)
        }
        val best = runCatching {
            val lm = getSystemService(LocationManager::class.java)
            lm?.allProviders
                ?.mapNotNull { lm.getLastKnownLocation(it) }
                ?.maxByOrNull { it.time }
        }.getOrNull()
        if (best != null) {
            return LocationCoordinate2D(best.latitude, best.longitude)
        }
        // No known location — use the fixed default; the SDK needs a non-null seed.
        return LocationCoordinate2D(SIM_DEFAULT_LAT, SIM_DEFAULT_LON)
    }

    // ── Synthetic live feed ───────────────────────────────────────────────

    /** Starts an emitter thread at TARGET_FPS.
     *  Skips any tick within [REAL_FRAME_GRACE_MS] of a real camera callback. */
    private fun startSyntheticFeed() {
        if (syntheticFeedThread != null) return
        syntheticFeedThread = Thread {
            while (!Thread.currentThread().isInterrupted && syntheticFeedActive) {
                emitSyntheticFrame()
                try { Thread.sleep(FRAME_INTERVAL_MS) } catch (_: InterruptedException) { break }
            }
        }.apply { isDaemon = true; name = "synthetic-feed"; start() }
    }

    private fun stopSyntheticFeed() {
        syntheticFeedThread?.interrupt()
        syntheticFeedThread = null
    }

    private fun emitSyntheticFrame() {
        val now = System.currentTimeMillis()
        if (now - lastRealFrameMs < REAL_FRAME_GRACE_MS) return
        val tick = syntheticTick++
        if (currentCameraSource == 1.toByte()) {
            wsClient?.sendFrame(
                syntheticFrames.nextNv21(tick),
                SyntheticFrameSource.WIDTH, SyntheticFrameSource.HEIGHT,
                currentCameraSource, WsClient.PIXEL_FORMAT_NV21,
                lastLat, lastLon, lastAlt.toFloat()
            )
        } else {
            wsClient?.sendFrame(
                syntheticFrames.nextGray8(tick),
                SyntheticFrameSource.WIDTH, SyntheticFrameSource.HEIGHT,
                currentCameraSource, WsClient.PIXEL_FORMAT_GRAY8,
                lastLat, lastLon, lastAlt.toFloat()
            )
        }
        cameraFeedCallback?.onFeedFrame(
            syntheticFrames.nextRgba(tick), 0,
            SyntheticFrameSource.WIDTH, SyntheticFrameSource.HEIGHT
        )
    }

    // ── Demo detection scripter ───────────────────────────────────────────

    /**
     * Starts a thread that monitors mission state and injects scripted commands:
     *   • a detection every [DEMO_DETECTION_INTERVAL_MS] while idle or once a survey
     *     has run for [DEMO_SURVEY_SETTLE_MS];
     *   • once per active mission, a stop, and — if the mission paused for the
     *     detection — a resume after [DEMO_PAUSE_HOLD_MS].
     */
    private fun startDemoScripter() {
        if (demoScripterThread != null) return
        demoScripterThread = Thread {
            try {
                var surveyStartMs = 0L
                var lastDetectionMs = 0L
                var lastPauseAttemptMs = 0L
                var holdConsumed = false
                while (demoScripterActive && !Thread.currentThread().isInterrupted) {
                    val state = missionController.state
                    val now = System.currentTimeMillis()

                    // Track when the mission first enters SURVEY.
                    if (missionController.isSurveying) {
                        if (surveyStartMs == 0L) surveyStartMs = now
                    } else {
                        surveyStartMs = 0L
                    }

                    val stable = surveyStartMs != 0L &&
                        (now - surveyStartMs) >= DEMO_SURVEY_SETTLE_MS

                    if (stable || state == MissionState.IDLE) {
                        // Scripted detection, at most once per interval.
                        if (lastDetectionMs == 0L ||
                            (now - lastDetectionMs) >= DEMO_DETECTION_INTERVAL_MS) {
                            val evt = demoScripter.next()
                            injectPhoneCommand(
                                """{"type":"detection","species":"${evt.species}","confidence":${evt.confidence}}"""
                            )
                            lastDetectionMs = now
                        }
                    }

                    // Stop → hold → resume, retried every DEMO_PAUSE_RETRY_MS until one
                    // pause is held; re-armed once the mission is no longer active.
                    if (stable && !holdConsumed &&
                        now - lastPauseAttemptMs >= DEMO_PAUSE_RETRY_MS) {
                        lastPauseAttemptMs = now
                        injectPhoneCommand(
                            """{"type":"stop","v":1,"lat":$lastLat,"lng":$lastLon,"alt":$lastAlt}"""
                        )
                        Thread.sleep(1500L)  // let the stop land + state transition
                        if (missionController.state == MissionState.PAUSED_DETECTION) {
                            Thread.sleep(DEMO_PAUSE_HOLD_MS)
                            injectPhoneCommand("""{"type":"resume","v":1}""")
                            lastDetectionMs = System.currentTimeMillis()
                            holdConsumed = true
                        }
                    }

                    if (!state.isActive) {
                        holdConsumed = false
                    }

                    Thread.sleep(500)
                }
            } catch (_: InterruptedException) { /* expected on stop */ }
        }.apply { isDaemon = true; name = "demo-scripter"; start() }
    }

    private fun stopDemoScripter() {
        demoScripterThread?.interrupt()
        demoScripterThread = null
    }

    /** Inject a command as if it came from the phone connection (shares the same pipeline). */
    private fun injectPhoneCommand(json: String) {
        mainHandler.post { handleIncomingJson(json) }
    }

    fun setSyntheticFeedEnabled(on: Boolean) {
        syntheticFeedActive = on
        if (on) startSyntheticFeed() else stopSyntheticFeed()
    }

    fun setDemoScripterEnabled(on: Boolean) {
        demoScripterActive = on
        if (on) startDemoScripter() else stopDemoScripter()
    }

    fun setSimulatorEnabled(on: Boolean) {
        if (on) enableSimulatorInternal() else disableSimulatorInternal()
    }
}
