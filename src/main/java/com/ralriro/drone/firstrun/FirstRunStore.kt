package com.ralriro.drone.firstrun

import android.content.Context
import com.ralriro.drone.firstrun.StartupApp.Choice

/**
 * Owns the read and the write of each first-run fact.
 */
class FirstRunStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val ownPackage = context.packageName

    /**
     * A missing preference reads as false, so with nothing stored every step is outstanding and
     * WELCOME comes first.
     */
    fun facts(): FirstRunFacts = FirstRunFacts(
        done = FirstRunStep.entries.filterTo(mutableSetOf()) { prefs.getBoolean(keyOf(it), false) },
        autoStart = autoStart(),
    )

    /**
     * Read live, never cached: the system property is the source of truth.
     */
    fun autoStart(): Choice = StartupApp.choice(StartupApp.read(), ownPackage)

    fun markDone(step: FirstRunStep) {
        // apply() writes to disk asynchronously, but a following facts() call already sees the new
        // value.
        prefs.edit().putBoolean(keyOf(step), true).apply()
    }

    /** Clears every stored step. */
    fun reset() {
        // Clears every key in this preferences file, not only the first-run.done ones.
        prefs.edit().clear().apply()
    }

    private fun keyOf(step: FirstRunStep) = "first_run.done.${step.key}"

    private companion object {
        const val PREFS = "dca_first_run"
    }
}
