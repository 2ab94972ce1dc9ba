package com.ralriro.drone.mission

/** Camera flown for this mission, with its horizontal field of view. */
enum class CameraChoice(val horizontalFovDeg: Double) {
    /**
     * A wider view covers more ground per frame at the same altitude.
     */
    THERMAL(45.0),
    WIDE(84.0);
}
