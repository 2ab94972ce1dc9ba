/*
 * Tests MissionStore against a temporary folder. Plans saved as JSON files must load back with
 * stats, and unreadable or incomplete files must be skipped. Stale cached stats must be recomputed
 * and persisted. The library operations covered are ordering, duplicate, rename, mark flown and
 * delete. The tests run under Robolectric.
 */
package com.ralriro.drone.mission

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MissionStoreTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * lazy delays construction until a test runs, after the rule has created folder.root.
     */
    private val store by lazy { MissionStore(folder.root) }

    /**
     * Sets several non-default fields, so a round trip has to preserve them.
     */
    private fun plan(name: String) = MissionConfig(
        name = name, corner1 = GeoPoint(-33.9, 18.4), corner2 = GeoPoint(-33.905, 18.406),
        camera = CameraChoice.WIDE, confidenceThreshold = 0.7f, courseAngleDeg = 30.0,
        onCompletion = CompletionAction.LAND,
    )

    @Test
    fun savedPlanLoadsBackWithFreshStatsAndCorruptFilesAreSkipped() {
        val p = plan("North")
        store.save(p)
        val loaded = store.loadWithStats(p.id)!!
        // Only updatedAtMs may differ after a save, so the expected value copies it from the
        // loaded config.
        assertEquals(p.copy(updatedAtMs = loaded.config.updatedAtMs), loaded.config)
        assertEquals(PlanStats.compute(p), loaded.stats)

        // A file that is not JSON and one that lacks corners must both be left out of list(); load
        // also returns null for the broken one.
        File(folder.root, "broken.json").writeText("{ not json")
        File(folder.root, "nocorners.json").writeText("""{"id":"x"}""")
        assertEquals(listOf(p.id), store.list().map { it.id })
        assertNull(store.load("broken"))
    }

    @Test
    fun staleCachedStatsAreRecomputedAndWrittenBack() {
        val p = plan("North")
        val file = store.save(p)
        val json = JSONObject(file.readText())
        // Tampers with the cached stats, writing a wrong waypoint count under a fingerprint that
        // no longer matches.
        json.getJSONObject("stats").put("waypoints", 999).put("fingerprint", "stale")
        file.writeText(json.toString())
        // Loading must ignore the stale cache, recompute the stats, and write the current
        // fingerprint back to the file.
        assertEquals(PlanStats.compute(p).waypoints, store.loadWithStats(p.id)!!.stats.waypoints)
        assertEquals(PlanStats.fingerprintOf(p), JSONObject(file.readText()).getJSONObject("stats").getString("fingerprint"))
    }

    @Test
    fun libraryOrderDuplicateRenameMarkFlownAndDelete() {
        val old = plan("Old").also { store.save(it) }
        // Sleeps so the two saves get distinct timestamps and the newest-first order is
        // deterministic.
        Thread.sleep(5)
        val recent = plan("Recent").also { store.save(it) }
        assertEquals(listOf("Recent", "Old"), store.list().map { it.name })
        // Marking Old as flown moves it to the front, even with a timestamp of 1 000 ms.
        store.markFlown(old.id, 1_000L)
        assertEquals(listOf("Old", "Recent"), store.list().map { it.name })
        assertEquals(1_000L, store.load(old.id)!!.lastFlownAtMs)

        // The duplicate gets a new id, the name with (copy) appended, and no last-flown time;
        // duplicating an unknown id returns null.
        val copy = store.duplicate(old.id)!!
        assertNotEquals(old.id, copy.id)
        assertEquals("Old (copy)", copy.name)
        assertNull(store.load(copy.id)!!.lastFlownAtMs)
        assertNull(store.duplicate("missing"))

        assertEquals("Renamed", store.rename(recent.id, "Renamed")!!.name)
        assertEquals("Renamed", store.load(recent.id)!!.name)
        // delete returns true once and then false for an id that is already gone, leaving Old and
        // its copy.
        assertEquals(true, store.delete(recent.id))
        assertEquals(false, store.delete(recent.id))
        assertEquals(2, store.list().size)
    }
}
