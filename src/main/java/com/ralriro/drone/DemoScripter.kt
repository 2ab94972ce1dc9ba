package com.ralriro.drone

import com.ralriro.drone.model.DetectionEvent

/**
 * Streams a short scripted sequence of AI detections so the feature can be
 * demonstrated end-to-end.
 */
class DemoScripter {

    /**
     * Grows by one per call; the modulo in next() wraps it onto the script.
     */
    private var index = 0

    private val script = listOf(
        DetectionEvent("cattle", 0.93f),
        DetectionEvent("sheep", 0.62f),
        DetectionEvent("goat", 0.41f)
    )

    /** The next scripted detection, re-stamped to "now". Loops forever. */
    fun next(): DetectionEvent {
        // With three entries, calls 0,1,2,3 yield cattle, sheep, goat, cattle; copy() keeps label
        // and confidence.
        val event = script[index % script.size].copy(timestampMs = System.currentTimeMillis())
        index++
        return event
    }

    /** Number of entries in the script. */
    val size: Int get() = script.size
}
