package com.ralriro.drone.mission

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Saves / loads the pilot's mission plans as small JSON files under the app's external-files
 * `missions` folder ([Context.getExternalFilesDir]), so they need no runtime storage permission.
 * The directory is injectable so it can be unit tested without a Context. Each plan's planner
 * output is cached alongside ([SavedPlan]) so the library renders instantly; the cache
 * self-invalidates when the geometry changes, so it can never display a stale path. NOT safe for
 * concurrent writes to the same id.
 */
class MissionStore(private val dir: File) {

    constructor(context: Context) : this(defaultDir(context))

    private fun ensureDir(): File {
        // A failed mkdirs is not reported here; the later read or write on the missing folder
        // fails instead.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * The id maps straight to "<id>.json", so saving a config with an existing id replaces that
     * file.
     */
    private fun fileFor(id: String): File = File(ensureDir(), "$id.json")

    /**
     * Persist [config] (overwriting same-id) with planner stats freshly computed and saved beside
     * the geometry, so the cache always matches the persisted inputs. Bumps
     * [MissionConfig.updatedAtMs]; preserves [MissionConfig.lastFlownAtMs]. Returns the written
     * file. Throws on a filesystem failure.
     */
    fun save(config: MissionConfig): File {
        // Every write path (rename, duplicate, markFlown) goes through here, so each of them also
        // moves updatedAtMs to now and can reorder the library.
        val withStamp = config.copy(updatedAtMs = System.currentTimeMillis())
        val file = fileFor(withStamp.id)
        // Stats are computed from the stamped copy; timestamps are not in the fingerprint, so
        // stamping never makes the cache stale.
        file.writeText(toJson(withStamp, PlanStats.compute(withStamp)).toString())
        Log.d(TAG, "Saved mission '${withStamp.name}' -> ${file.name}")
        return file
    }

    /** All saved missions in [displayOrder]. Unreadable / corrupt files are skipped (not thrown). */
    fun list(): List<MissionConfig> = listWithStats().map { it.config }

    /** All saved missions WITH their cached planner stats, in [displayOrder] (library view). */
    fun listWithStats(): List<SavedPlan> =
        (ensureDir().listFiles { f -> f.extension == "json" } ?: return emptyList())
            .mapNotNull { runCatching { readPlan(it) }.getOrNull() }
            .sortedWith(displayOrder)

    /** Load one mission by id, or null if absent/unreadable. */
    fun load(id: String): MissionConfig? = loadWithStats(id)?.config

    /** Load one saved plan (config + stats) by id, or null if absent/unreadable. */
    fun loadWithStats(id: String): SavedPlan? =
        fileFor(id).takeIf { it.exists() }?.let { runCatching { readPlan(it) }.getOrNull() }

    /** Delete one mission by id. Returns true if a file was removed. */
    fun delete(id: String): Boolean = fileFor(id).delete()

    /** Rename the mission identified by [id]. Null if it does not exist. */
    fun rename(id: String, name: String): MissionConfig? {
        // The stats are recomputed although a rename leaves the geometry unchanged.
        val updated = load(id)?.copy(name = name) ?: return null
        save(updated)
        return updated
    }

    /**
     * Clone the mission identified by [id] under a NEW id (defaulting the name to
     * "<original> (copy)") with fresh timestamps and no last-flown time. Null if the source does
     * not exist.
     */
    fun duplicate(id: String, name: String? = null): MissionConfig? {
        val source = load(id) ?: return null
        val now = System.currentTimeMillis()
        val copy = source.copy(
            id = UUID.randomUUID().toString(),
            name = name ?: "${source.name} (copy)",
            createdAtMs = now,
            updatedAtMs = now,
            lastFlownAtMs = null,
        )
        // save stamps updatedAtMs again, so it can end up a few ms after createdAtMs.
        save(copy)
        return copy
    }

    /** Stamp [atMs] as the mission's last-flown time (sorts it to the top of the library). */
    fun markFlown(id: String, atMs: Long = System.currentTimeMillis()): MissionConfig? {
        // updatedAtMs also moves, which only matters as the tie-breaker among plans flown at the
        // same time.
        val updated = load(id)?.copy(lastFlownAtMs = atMs) ?: return null
        save(updated)
        return updated
    }

    /**
     * Parse one plan file, returning its cached stats if they match its geometry, else
     * recomputing and (best-effort) refreshing the cache. Read and parse errors are thrown; the
     * callers turn them into a skipped / null plan.
     */
    private fun readPlan(file: File): SavedPlan {
        val json = JSONObject(file.readText())
        val config = fromJson(json)
        val cached = statsFromJson(json)
        return if (cached != null && PlanStats.isFresh(cached, config)) SavedPlan(config, cached)
        else {
            // Stale or pre-cache file: recompute and write back best-effort so subsequent
            // reads are instant.
            val fresh = PlanStats.compute(config)
            // A failed write-back still returns correct fresh stats; the next read just recomputes
            // again.
            runCatching { file.writeText(toJson(config, fresh).toString()) }
                .onFailure { Log.w(TAG, "Could not refresh stats cache for ${file.name}", it) }
            SavedPlan(config, fresh)
        }
    }

    /**
     * JSON codec kept here (not on the domain models) so the model classes stay free of any
     * Android/serialisation dependency. Field names are the persisted format.
     */
    private fun toJson(c: MissionConfig, stats: PlanStats): JSONObject = JSONObject().apply {
        put("id", c.id)
        put("name", c.name)
        put("corner1", JSONObject().put("lat", c.corner1.lat).put("lon", c.corner1.lon))
        put("corner2", JSONObject().put("lat", c.corner2.lat).put("lon", c.corner2.lon))
        put("camera", c.camera.name)
        // The Float widens exactly, so 0.85f is stored as 0.8500000238418579, and toFloat on read
        // restores 0.85f.
        put("confidenceThreshold", c.confidenceThreshold.toDouble())
        put("alertIntervalSec", c.alertIntervalSec)
        put("takeoverTimerSec", c.takeoverTimerSec)
        put("takeoffAltitudeM", c.takeoffAltitudeM)
        put("routeAltitudeM", c.routeAltitudeM)
        put("speedMs", c.speedMs)
        put("gimbalPitchDeg", c.gimbalPitchDeg)
        // An explicit null keeps the key present; isNull on read treats it the same as a missing
        // key.
        put("courseAngleDeg", c.courseAngleDeg ?: JSONObject.NULL)
        put("onCompletion", c.onCompletion.name)
        put("rthAltitudeM", c.rthAltitudeM)
        put("overlapFraction", c.overlapFraction)
        put("createdAtMs", c.createdAtMs)
        put("updatedAtMs", c.updatedAtMs)
        put("lastFlownAtMs", c.lastFlownAtMs ?: JSONObject.NULL)
        // Cached planner output — display only; regenerated whenever the fingerprint goes stale.
        put("stats", JSONObject().apply {
            put("waypoints", stats.waypoints)
            put("routeMeters", stats.routeMeters)
            put("estimateSec", stats.estimateSec)
            put("batteries", stats.batteries)
            put("areaSquareMeters", stats.areaSquareMeters)
            put("fingerprint", stats.fingerprint)
        })
    }

    private fun pointFromJson(o: JSONObject, key: String): GeoPoint {
        val p = o.getJSONObject(key)
        return GeoPoint(p.getDouble("lat"), p.getDouble("lon"))
    }

    /**
     * Missing corners throw, so the file is skipped. Unknown enum names fall back to defaults, and
     * missing timestamps default to now.
     */
    private fun fromJson(o: JSONObject): MissionConfig = MissionConfig(
        id = o.optString("id"),
        name = o.optString("name", "Untitled mission"),
        corner1 = pointFromJson(o, "corner1"),
        corner2 = pointFromJson(o, "corner2"),
        camera = runCatching { CameraChoice.valueOf(o.optString("camera")) }.getOrDefault(CameraChoice.THERMAL),
        confidenceThreshold = o.optDouble("confidenceThreshold", 0.85).toFloat(),
        alertIntervalSec = o.optInt("alertIntervalSec", 8),
        takeoverTimerSec = o.optInt("takeoverTimerSec", 30),
        takeoffAltitudeM = o.optDouble("takeoffAltitudeM", 30.0),
        routeAltitudeM = o.optDouble("routeAltitudeM", 80.0),
        speedMs = o.optDouble("speedMs", 6.0),
        gimbalPitchDeg = o.optDouble("gimbalPitchDeg", -90.0),
        courseAngleDeg = if (o.isNull("courseAngleDeg")) null else o.optDouble("courseAngleDeg"),
        onCompletion = runCatching { CompletionAction.valueOf(o.optString("onCompletion")) }
            .getOrDefault(CompletionAction.RETURN_HOME),
        rthAltitudeM = o.optDouble("rthAltitudeM", 100.0),
        overlapFraction = o.optDouble("overlapFraction", 0.6),
        createdAtMs = o.optLong("createdAtMs", System.currentTimeMillis()),
        updatedAtMs = o.optLong("updatedAtMs", System.currentTimeMillis()),
        lastFlownAtMs = if (o.isNull("lastFlownAtMs")) null else o.optLong("lastFlownAtMs"),
    )

    /** The cached stats block, or null when absent (files written before the cache existed). */
    private fun statsFromJson(o: JSONObject): PlanStats? {
        val s = o.optJSONObject("stats") ?: return null
        // A stats block with no fingerprint counts as no cache and forces a recompute.
        val fp = s.optString("fingerprint", "").takeIf { it.isNotEmpty() } ?: return null
        return PlanStats(
            waypoints = s.optInt("waypoints"),
            routeMeters = s.optDouble("routeMeters"),
            estimateSec = s.optDouble("estimateSec"),
            batteries = s.optInt("batteries"),
            areaSquareMeters = s.optDouble("areaSquareMeters"),
            fingerprint = fp,
        )
    }

    companion object {
        private const val TAG = "MissionStore"
        private const val SUBDIR = "missions"

        /** <external-files>/missions, falling back to internal files if external storage is absent. */
        private fun defaultDir(context: Context): File =
            context.getExternalFilesDir(SUBDIR) ?: File(context.filesDir, SUBDIR)

        /** Newest last-flown first; never-flown after flown; newest edit breaks remaining ties. */
        val displayOrder = compareByDescending<SavedPlan> { it.config.lastFlownAtMs ?: Long.MIN_VALUE }
            .thenByDescending { it.config.updatedAtMs }
    }
}
