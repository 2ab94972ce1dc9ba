package com.ralriro.drone.mission

/** What the aircraft does when the mission ends, with its WPML value. */
enum class CompletionAction(val wpml: String) {
    /**
     * Only the wpml string is a WPML value; renaming constants leaves it unchanged.
     */
    RETURN_HOME("goHome"),
    LAND("autoLand"),
    RETURN_TO_START_HOVER("gotoFirstWaypoint");
}
