/*
 * Unit tests that need no Android setup. Confidence bands switch at 0.80 and 0.50, each value
 * falling in the higher band, and NaN counts as unsure. The demo script repeats its three species,
 * and every event's timestamp is no older than the test start.
 */
package com.ralriro.drone

import com.ralriro.drone.model.ConfidenceBand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DetectionRulesTest {

    @Test
    fun confidenceBandsHaveInclusiveLowerBounds() {
        assertEquals(ConfidenceBand.CONFIDENT, ConfidenceBand.fromConfidence(0.80f))
        assertEquals(ConfidenceBand.LIKELY, ConfidenceBand.fromConfidence(0.79f))
        assertEquals(ConfidenceBand.LIKELY, ConfidenceBand.fromConfidence(0.50f))
        assertEquals(ConfidenceBand.UNSURE, ConfidenceBand.fromConfidence(Float.NaN))
        assertEquals("Likely (62%)", ConfidenceBand.describe(0.62f))
    }

    @Test
    fun demoScriptLoopsWithFreshTimestamps() {
        val start = System.currentTimeMillis()
        val events = DemoScripter().let { s -> List(4) { s.next() } }
        assertEquals(listOf("cattle", "sheep", "goat", "cattle"), events.map { it.species })
        assertTrue(events.all { it.timestampMs >= start })
    }
}
