package com.ralriro.drone.model

/**
 * A single detection: species, raw confidence score and the time it was made.
 */
data class DetectionEvent(
    val species: String,
    val confidence: Float,
    val timestampMs: Long = System.currentTimeMillis(),
)
