package com.ralriro.drone.firstrun

import com.ralriro.drone.firstrun.StartupApp.Choice

/**
 * The pure first-run decision, kept separate from any Android type.
 */
object FirstRun {

    /** The next step the user should see — the earliest outstanding one — or `null` when done. */
    fun nextStep(facts: FirstRunFacts): FirstRunStep? =
        FirstRunStep.entries.firstOrNull { isNeeded(it, facts) }

    /**
     * The when is exhaustive, so adding a step will not compile until it gets a rule here.
     */
    private fun isNeeded(step: FirstRunStep, facts: FirstRunFacts): Boolean = when (step) {
        FirstRunStep.WELCOME, FirstRunStep.LINK_PHONE -> step !in facts.done
        // Skipped outright when DCA already owns auto-start: nothing to configure, nothing to ask.
        FirstRunStep.AUTO_START -> step !in facts.done && facts.autoStart != Choice.DCA
    }
}
