/*
 * Runs an autonomous survey on the aircraft through the DJI Mobile SDK. prepareAndStart plans the
 * waypoints, writes a KMZ file, applies the return-home height and brake obstacle avoidance,
 * registers the SDK listeners, pushes the file and starts the mission once the push succeeds. SDK
 * execute-state events are mapped onto MissionState through setState, which is the only writer of
 * state; it sends the phone config on the first EXECUTING and posts listener callbacks to the main
 * thread. A stop command from the phone pauses the route and starts a once-per-second countdown on
 * the main handler. When the countdown reaches zero it resumes the route, unless resume or stop
 * cancels it first.
 */
package com.ralriro.drone.mission

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.waypoint3.WaylineExecutingInfoListener
import dji.v5.manager.aircraft.waypoint3.WaypointMissionExecuteStateListener
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import java.io.File

/**
 * Owns the whole mission lifecycle: plan waypoints → build the .kmz → push it
 * to the aircraft → start → pause/resume/abort, plus the mid-mission stop
 * command and the grace-period auto-resume timer.
 */
class MissionController(private val appContext: Context) {

    /** UI/service listener. All callbacks fire on the main thread. */
    interface Listener {
        /**
         * Default empty bodies let an implementer override only the callbacks it needs.
         */
        fun onStateChanged(state: MissionState) {}
        fun onProgress(currentWaypoint: Int, total: Int) {}
        fun onTakeoverCountdown(secondsRemaining: Int) {}
        fun onError(message: String) {}
    }

    var listener: Listener? = null

    /** Sends the mission config JSON to the phone. */
    var phoneSender: ((String) -> Unit)? = null

    /**
     * Volatile so threads other than the writer see the latest value; it starts at IDLE and only
     * setState assigns it.
     */
    @Volatile var state: MissionState = MissionState.IDLE
        private set
    /**
     * Set once per prepareAndStart from the planned list size and passed as the total to
     * onProgress.
     */
    @Volatile var totalWaypoints: Int = 0
        private set
    /**
     * Holds the last index reported by the wayline listener; neither prepareAndStart nor stop
     * resets it.
     */
    @Volatile var currentWaypoint: Int = 0
        private set
    /**
     * True only while the SDK reports EXECUTING itself; PREPARING, RECOVERING and the other states
     * that map to MissionState.EXECUTING leave it false.
     */
    @Volatile var isSurveying: Boolean = false
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Kept so onStopCommand and sendMissionConfig can read it; stop commands are ignored while it
     * is null.
     */
    var config: MissionConfig? = null
        private set
    /**
     * The KMZ file name without its extension, i.e. the config id, used as the mission name for
     * both startMission and stopMission.
     */
    private var missionName: String = ""
    /**
     * Limits sendMissionConfig to once per mission; prepareAndStart and stop clear it.
     */
    private var configSent = false

    /**
     * The exact instances handed to the SDK are kept so they can be removed later; a non-null
     * execStateListener also marks that registration is done.
     */
    private var execStateListener: WaypointMissionExecuteStateListener? = null
    private var waylineListener: WaylineExecutingInfoListener? = null

    // ── Entry point from the UI ─────────────────────────────────────────────

    /**
     * Plans the waypoints, generates the .kmz, uploads it, and starts the
     * mission. Drives state UPLOADING → READY → EXECUTING (or FAILED).
     */
    fun prepareAndStart(config: MissionConfig) {
        this.config = config
        configSent = false

        // 1. Plan
        val waypoints = RectangleMissionPlanner.planWaypoints(config)
        // A plan with fewer than two points ends in FAILED before any file is written, and
        // totalWaypoints keeps its previous value.
        if (waypoints.size < 2) {
            fail("Survey area too small to plan any strips")
            return
        }
        totalWaypoints = waypoints.size

        // 2. Write KMZ
        val kmz = File(appContext.getExternalFilesDir(KMZ_SUBDIR), "${config.id}.kmz")
        // onFailure is inline, so the return inside its lambda exits prepareAndStart and no upload
        // follows a write error.
        runCatching { WpmlWriter.writeKmz(config, waypoints, kmz) }
            .onFailure { fail("KMZ generation failed: ${it.message}"); return }
        missionName = kmz.nameWithoutExtension
        Log.d(TAG, "KMZ ready (${waypoints.size} waypoints) → ${kmz.absolutePath}")

        // 3. Aircraft-level settings (best-effort, non-blocking)
        applyRthHeight(config.rthAltitudeM.toInt())
        enableObstacleAvoidance()

        // 4. Listeners before upload so we catch READY / EXECUTING.
        registerListeners()

        // 5. Upload → 6. Start
        uploadAndStart(kmz)
    }

    /**
     * The start is chained from the push's success callback, so startMission is only called after
     * the whole KMZ is on the aircraft.
     */
    private fun uploadAndStart(kmz: File) {
        setState(MissionState.UPLOADING)
        WaypointMissionManager.getInstance().pushKMZFileToAircraft(
            kmz.absolutePath,
            object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
                override fun onProgressUpdate(progress: Double) {
                    // Progress is truncated to an integer and only logged; listeners receive no
                    // upload progress.
                    Log.d(TAG, "KMZ upload ${progress.toInt()}%")
                }
                override fun onSuccess() {
                    Log.d(TAG, "KMZ uploaded — starting mission '$missionName'")
                    startMissionInternal()
                }
                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "KMZ upload failed — code=${error.errorCode()} " +
                        "inner=${error.innerCode()} hint='${error.hint()}' " +
                        "desc='${error.description()}' full=$error")
                    fail("Upload failed: ${error.description()}")
                }
            },
        )
    }

    /**
     * Success is only logged here; the state moves to EXECUTING when the execute-state listener
     * reports it.
     */
    private fun startMissionInternal() {
        WaypointMissionManager.getInstance().startMission(
            missionName,
            object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    Log.d(TAG, "Mission started")
                }
                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "startMission failed — code=${error.errorCode()} " +
                        "inner=${error.innerCode()} hint='${error.hint()}' " +
                        "desc='${error.description()}' full=$error")
                    fail("Start failed: ${error.description()}")
                }
            },
        )
    }

    // ── Operator / driver controls ──────────────────────────────────────────

    /** Pauses the autonomous sweep. */
    fun pause() {
        // Calls outside EXECUTING do nothing, and the state changes only after the SDK confirms
        // the pause; a failed pause is only logged.
        if (state != MissionState.EXECUTING) return
        WaypointMissionManager.getInstance().pauseMission(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                setState(MissionState.PAUSED_DETECTION)
            }
            override fun onFailure(error: IDJIError) {
                Log.w(TAG, "Pause failed: ${error.description()}")
            }
        })
    }

    /** Continues the paused route. */
    fun resume() {
        if (state != MissionState.PAUSED_DETECTION) return
        // Cancelling before the SDK call keeps a pending countdown tick from calling resume a
        // second time.
        cancelTakeoverCountdown()
        WaypointMissionManager.getInstance().resumeMission(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                setState(MissionState.EXECUTING)
            }
            override fun onFailure(error: IDJIError) {
                Log.w(TAG, "Resume failed: ${error.description()}")
            }
        })
    }

    /** Abort: stop the mission and drop the MSDK listeners. */
    fun stop() {
        // Runs in any state, and state becomes IDLE at once without waiting for the SDK's answer.
        cancelTakeoverCountdown()
        configSent = false
        // runCatching keeps an exception from stopMission from skipping listener removal and the
        // move to IDLE.
        runCatching { WaypointMissionManager.getInstance().stopMission(missionName, simpleCallback("stop")) }
        unregisterListeners()
        setState(MissionState.IDLE)
    }

    /**
     * Stop command from the phone during autonomous capture: pauses the sweep
     * and starts the takeover countdown. The [lat]/[lon]/[alt] fix is only logged.
     */
    fun onStopCommand(lat: Double?, lon: Double?, alt: Double?) {
        val cfg = config ?: return
        // Commands arriving while already paused are ignored, so a repeated stop does not restart
        // the countdown.
        if (state != MissionState.EXECUTING) return
        Log.d(TAG, "Stop command from phone @ ${lat ?: "?"},${lon ?: "?"},${alt ?: "?"} — pausing for takeover")

        pauseForTakeover(cfg)
    }

    /**
     * The countdown starts only after the SDK confirms the pause; if the pause fails, the route
     * keeps flying.
     */
    private fun pauseForTakeover(cfg: MissionConfig) {
        WaypointMissionManager.getInstance().pauseMission(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                setState(MissionState.PAUSED_DETECTION)
                startTakeoverCountdown(cfg.takeoverTimerSec)
            }
            override fun onFailure(error: IDJIError) {
                Log.w(TAG, "Pause-for-takeover failed: ${error.description()}")
            }
        })
    }

    // ── Takeover grace timer ────────────────────────────────────────────────

    private var countdownRemaining = 0
    /**
     * Each tick runs on the main thread and ends silently once the state leaves PAUSED_DETECTION.
     * With takeoverTimerSec = 3 the listener gets 3, 2 and 1 one second apart, and the fourth
     * tick, about 3 s in, calls resume. A value of 0 resumes on the first tick.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            if (state != MissionState.PAUSED_DETECTION) return
            if (countdownRemaining <= 0) {
                Log.d(TAG, "Takeover timer expired — auto-resuming")
                resume()
                return
            }
            listener?.onTakeoverCountdown(countdownRemaining)
            countdownRemaining--
            mainHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Any earlier chain is cancelled first so two countdowns never tick together; the first tick
     * is posted with no delay.
     */
    private fun startTakeoverCountdown(seconds: Int) {
        cancelTakeoverCountdown()
        countdownRemaining = seconds
        mainHandler.post(countdownRunnable)
    }

    private fun cancelTakeoverCountdown() {
        // Removes only pending posts; a tick that is already running still finishes.
        mainHandler.removeCallbacks(countdownRunnable)
    }

    // ── MSDK listeners ──────────────────────────────────────────────────────

    private fun registerListeners() {
        // Registering twice would make the SDK deliver every event twice, so an existing
        // registration is kept.
        if (execStateListener != null) return
        val mgr = WaypointMissionManager.getInstance()

        val execListener = WaypointMissionExecuteStateListener { s -> onExecuteState(s) }
        val waylineListener = object : WaylineExecutingInfoListener {
            override fun onWaylineExecutingInfoUpdate(info: WaylineExecutingInfo) {
                // Written on the SDK callback thread, then posted so onProgress runs on the main
                // thread.
                currentWaypoint = info.currentWaypointIndex
                mainHandler.post { listener?.onProgress(currentWaypoint, totalWaypoints) }
            }
            override fun onWaylineExecutingInterruptReasonUpdate(error: IDJIError?) {
                if (error != null) Log.w(TAG, "Wayline interrupted: ${error.description()}")
            }
        }

        mgr.addWaypointMissionExecuteStateListener(execListener)
        mgr.addWaylineExecutingInfoListener(waylineListener)
        execStateListener = execListener
        this.waylineListener = waylineListener
    }

    private fun unregisterListeners() {
        val mgr = WaypointMissionManager.getInstance()
        // The same stored instances are removed, and the fields are then cleared so a later
        // registerListeners adds fresh ones.
        execStateListener?.let(mgr::removeWaypointMissionExecuteStateListener)
        waylineListener?.let(mgr::removeWaylineExecutingInfoListener)
        execStateListener = null
        waylineListener = null
    }

    private fun onExecuteState(s: WaypointMissionExecuteState) {
        Log.d(TAG, "MSDK mission state → $s")
        isSurveying = (s == WaypointMissionExecuteState.EXECUTING)

        // Several SDK phases (preparing, entering the wayline, recovering, returning to the start
        // point) all count as EXECUTING for the UI and the phone.
        when (s) {
            WaypointMissionExecuteState.UPLOADING -> setState(MissionState.UPLOADING)
            WaypointMissionExecuteState.READY -> setState(MissionState.READY)
            WaypointMissionExecuteState.PREPARING,
            WaypointMissionExecuteState.ENTER_WAYLINE,
            WaypointMissionExecuteState.EXECUTING,
            WaypointMissionExecuteState.RECOVERING,
            WaypointMissionExecuteState.RETURN_TO_START_POINT ->
                setState(MissionState.EXECUTING)
            // Listeners are removed after the route finishes, so later SDK events no longer change
            // state.
            WaypointMissionExecuteState.FINISHED -> {
                setState(MissionState.COMPLETE)
                unregisterListeners()
            }
            // An SDK interruption pauses without starting the countdown, so the route waits for
            // resume or stop.
            WaypointMissionExecuteState.INTERRUPTED ->
                setState(MissionState.PAUSED_DETECTION)
            else -> Unit
        }
    }

    // ── Aircraft settings + phone config ────────────────────────────────────

    private fun applyRthHeight(heightM: Int) {
        // runCatching only swallows thrown exceptions; an asynchronous refusal is reported to the
        // log through simpleCallback.
        runCatching {
            KeyManager.getInstance().setValue(
                KeyTools.createKey(FlightControllerKey.KeyGoHomeHeight),
                heightM,
                simpleCallback("set RTH height ${heightM}m"),
            )
        }
    }

    private fun enableObstacleAvoidance() {
        runCatching {
            // BRAKE is the avoidance mode requested before every upload.
            PerceptionManager.getInstance().setObstacleAvoidanceType(
                ObstacleAvoidanceType.BRAKE,
                simpleCallback("enable obstacle avoidance"),
            )
        }
    }

    /** Pushes detection settings + selected camera to the phone shell at EXECUTING. */
    private fun sendMissionConfig() {
        val cfg = config ?: return
        // The JSON is built by hand: THERMAL maps to "thermal" and any other camera to "wide".
        // Because setState assigns state before calling this, missionState reads
        // "WAYPOINT_EXECUTING".
        val json = """{"type":"mission_config","camera":"${if (cfg.camera == CameraChoice.THERMAL) "thermal" else "wide"}","confidence":${cfg.confidenceThreshold},"alertIntervalSec":${cfg.alertIntervalSec},"takeoverTimerSec":${cfg.takeoverTimerSec},"missionState":"${state.telemetryLabel}"}"""
        phoneSender?.invoke(json)
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Callback that only logs the outcome of [action]. */
    private fun simpleCallback(action: String) =
        object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                Log.d(TAG, "$action ok")
            }
            override fun onFailure(error: IDJIError) {
                Log.w(TAG, "$action failed: ${error.description()}")
            }
        }

    /**
     * The error reaches the listener on the main thread after the FAILED state change has been
     * posted.
     */
    private fun fail(message: String) {
        Log.e(TAG, message)
        setState(MissionState.FAILED)
        mainHandler.post { listener?.onError(message) }
    }

    private fun setState(newState: MissionState) {
        // A repeated state gives no log, no config send and no listener callback, e.g. READY
        // reported twice.
        if (newState == state) return
        state = newState
        Log.d(TAG, "state → $newState")
        // The first entry into EXECUTING in a mission sends the phone config; later returns from a
        // pause do not.
        if (newState == MissionState.EXECUTING && !configSent) {
            configSent = true
            sendMissionConfig()
        }
        // Posting keeps the callback on the main thread whichever thread called setState; the new
        // value is captured, not read again.
        mainHandler.post { listener?.onStateChanged(newState) }
    }

    companion object {
        /**
         * Log tag shared by every message from this class.
         */
        private const val TAG = "MissionController"
        /**
         * Subdirectory of the app's external files directory where the KMZ files are written.
         */
        private const val KMZ_SUBDIR = "missions_kmz"
    }
}
