package com.ralriro.drone.model

import androidx.annotation.ColorRes
import com.ralriro.drone.R

/**
 * Confidence bands a raw match score maps to:
 * >= 0.8 confident, >= 0.5 likely, below that unsure.
 */
enum class ConfidenceBand(val label: String, @ColorRes val colorRes: Int) {
    CONFIDENT("Confident", R.color.success),
    LIKELY("Likely",       R.color.amber),
    UNSURE("Unsure",       R.color.danger);

    companion object {
        /** The band a raw confidence score (0.0..1.0) falls in. */
        fun fromConfidence(confidence: Float): ConfidenceBand = when {
            // Bounds are inclusive: exactly 0.80 is CONFIDENT and 0.50 is LIKELY; anything lower,
            // including NaN, is UNSURE.
            confidence >= 0.80f -> CONFIDENT
            confidence >= 0.50f -> LIKELY
            else                -> UNSURE
        }

        /** Band label with the rounded match percentage, e.g. "Confident (88%)". */
        fun describe(confidence: Float): String =
            "${fromConfidence(confidence).label} (${Math.round(confidence * 100)}%)"
    }
}
