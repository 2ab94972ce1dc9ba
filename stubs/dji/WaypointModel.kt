// Stand-in for the DJI Mobile SDK v5 waypoint mission model types.
package dji.v5.manager.aircraft.waypoint3.model

data class WaylineExecutingInfo(val currentWaypointIndex: Int)

enum class WaypointMissionExecuteState {
    IDLE, UPLOADING, READY, PREPARING, ENTER_WAYLINE, EXECUTING, INTERRUPTED, RECOVERING,
    RETURN_TO_START_POINT, FINISHED,
}
