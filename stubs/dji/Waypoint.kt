// Stand-in for the DJI Mobile SDK v5 waypoint mission manager. An upload reads the KMZ the app
// wrote (refused when missing, empty or without waylines); a started mission flies one waypoint
// every WAYPOINT_MS, reporting its state and progress to the listeners, until it finishes.
package dji.v5.manager.aircraft.waypoint3

import android.os.Handler
import android.os.Looper
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.common.error.StandInError
import dji.v5.manager.SDKManager
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile

fun interface WaypointMissionExecuteStateListener {
    fun onMissionStateUpdate(state: WaypointMissionExecuteState)
}

interface WaylineExecutingInfoListener {
    fun onWaylineExecutingInfoUpdate(info: WaylineExecutingInfo)
    fun onWaylineExecutingInterruptReasonUpdate(error: IDJIError?)
}

class WaypointMissionManager private constructor() {

    private val stateListeners = CopyOnWriteArrayList<WaypointMissionExecuteStateListener>()
    private val infoListeners = CopyOnWriteArrayList<WaylineExecutingInfoListener>()
    private val uploaded = HashMap<String, Int>()
    private val handler = Handler(Looper.getMainLooper())
    private var state = WaypointMissionExecuteState.IDLE
    private var total = 0
    private var waypoint = 0

    private val fly = object : Runnable {
        override fun run() {
            if (state != WaypointMissionExecuteState.EXECUTING) return
            waypoint++
            if (waypoint >= total) return report(WaypointMissionExecuteState.FINISHED)
            progress()
            handler.postDelayed(this, WAYPOINT_MS)
        }
    }

    fun pushKMZFileToAircraft(path: String, callback: CommonCallbacks.CompletionCallbackWithProgress<Double>) {
        if (!SDKManager.getInstance().aircraftConnected) return callback.onFailure(error("Aircraft not connected"))
        val file = File(path)
        // Waypoints are counted as "<Placemark>" tags in wpmz/waylines.wpml. A missing entry or
        // unreadable file gives 0 and a refusal. Nothing else in the KMZ is checked, while the
        // real SDK sends the whole file to the aircraft.
        val count = runCatching {
            ZipFile(file).use { zip ->
                zip.getInputStream(zip.getEntry("wpmz/waylines.wpml")).bufferedReader().readText()
                    .split("<Placemark>").size - 1
            }
        }.getOrDefault(0)
        if (count == 0) return callback.onFailure(error("No waylines in ${file.name}"))
        report(WaypointMissionExecuteState.UPLOADING)
        uploaded[file.nameWithoutExtension] = count
        // Progress is reported once, at 100, instead of step by step as a real upload goes.
        callback.onProgressUpdate(100.0)
        report(WaypointMissionExecuteState.READY)
        callback.onSuccess()
    }

    fun startMission(missionName: String, callback: CommonCallbacks.CompletionCallback) {
        // Needs only an earlier upload under this name (the KMZ file name without its extension)
        // and no connected aircraft, unlike the real SDK, which needs an aircraft to fly it.
        total = uploaded[missionName] ?: return callback.onFailure(error("No mission '$missionName' on the aircraft"))
        waypoint = 0
        callback.onSuccess()
        report(WaypointMissionExecuteState.EXECUTING)
        progress()
        handler.postDelayed(fly, WAYPOINT_MS)
    }

    fun pauseMission(callback: CommonCallbacks.CompletionCallback) {
        if (state != WaypointMissionExecuteState.EXECUTING) return callback.onFailure(error("No mission is flying"))
        handler.removeCallbacks(fly)
        callback.onSuccess()
        report(WaypointMissionExecuteState.INTERRUPTED)
    }

    fun resumeMission(callback: CommonCallbacks.CompletionCallback) {
        if (state != WaypointMissionExecuteState.INTERRUPTED) return callback.onFailure(error("No mission is paused"))
        callback.onSuccess()
        report(WaypointMissionExecuteState.EXECUTING)
        handler.postDelayed(fly, WAYPOINT_MS)
    }

    fun stopMission(missionName: String, callback: CommonCallbacks.CompletionCallback) {
        handler.removeCallbacks(fly)
        report(WaypointMissionExecuteState.IDLE)
        callback.onSuccess()
    }

    fun addWaypointMissionExecuteStateListener(listener: WaypointMissionExecuteStateListener) { stateListeners += listener }
    fun removeWaypointMissionExecuteStateListener(listener: WaypointMissionExecuteStateListener) { stateListeners -= listener }
    fun addWaylineExecutingInfoListener(listener: WaylineExecutingInfoListener) { infoListeners += listener }
    fun removeWaylineExecutingInfoListener(listener: WaylineExecutingInfoListener) { infoListeners -= listener }

    private fun report(newState: WaypointMissionExecuteState) {
        state = newState
        stateListeners.forEach { it.onMissionStateUpdate(newState) }
    }

    private fun progress() = infoListeners.forEach { it.onWaylineExecutingInfoUpdate(WaylineExecutingInfo(waypoint)) }

    private fun error(text: String) = StandInError("MISSION", text)

    internal fun reset() {
        handler.removeCallbacks(fly)
        stateListeners.clear()
        infoListeners.clear()
        uploaded.clear()
        state = WaypointMissionExecuteState.IDLE
    }

    companion object {
        const val WAYPOINT_MS = 2_000L
        private val instance = WaypointMissionManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
