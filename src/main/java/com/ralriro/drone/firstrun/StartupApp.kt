package com.ralriro.drone.firstrun

/**
 * Reads (never writes) the system property that names the app the aircraft opens at boot, so the
 * first-run flow can show which of DCA and DJI Pilot 2 owns that seat.
 */
object StartupApp {

    /** The property naming the app opened at boot. */
    const val PROPERTY = "persist.dji.default_app"

    /** DJI Pilot 2's package. */
    const val PILOT2_PACKAGE = "com.dji.industry.pilot"

    enum class Choice { DCA, PILOT2, NONE, UNKNOWN }

    /** The package currently set to open at boot, or `null` if the property could not be read. */
    fun read(): String? = try {
        @Suppress("PrivateApi")
        val systemProperties = Class.forName("android.os.SystemProperties")
        // An unset property comes back as an empty string, which choice maps to NONE.
        systemProperties.getMethod("get", String::class.java).invoke(null, PROPERTY) as String
    } catch (e: Throwable) {
        // Reflection on a hidden API may fail; report "unknown" rather than crash.
        null
    }

    /** Maps a raw property value to a [Choice]. */
    fun choice(value: String?, ownPackage: String): Choice = when (value?.trim()) {
        // Null arises only when read failed, so it means unknown rather than unset.
        null -> Choice.UNKNOWN
        "" -> Choice.NONE
        // Values are trimmed first, so surrounding whitespace still matches this package.
        ownPackage -> Choice.DCA
        PILOT2_PACKAGE -> Choice.PILOT2
        else -> Choice.UNKNOWN
    }
}
