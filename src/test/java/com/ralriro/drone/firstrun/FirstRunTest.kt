/*
 * Unit tests, with no Android runtime, for the first-run step order and the mapping of the
 * startup-app property. FirstRun.nextStep takes the completed steps and the auto-start choice. As
 * the cases show, it returns the earliest step not yet done in the order WELCOME, LINK_PHONE,
 * AUTO_START, or null once nothing is left.
 */
package com.ralriro.drone.firstrun

import com.ralriro.drone.firstrun.StartupApp.Choice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FirstRunTest {

    /**
     * Builds the facts from any number of completed steps, with NONE as the auto-start choice
     * unless one is given.
     */
    private fun next(vararg done: FirstRunStep, autoStart: Choice = Choice.NONE) =
        FirstRun.nextStep(FirstRunFacts(done.toSet(), autoStart))

    @Test
    fun stepsComeInOrderAndAutoStartIsSkippedWhenDcaOwnsIt() {
        assertEquals(FirstRunStep.WELCOME, next())
        // Finishing a later step does not skip an earlier one: WELCOME is still first.
        assertEquals(FirstRunStep.WELCOME, next(FirstRunStep.LINK_PHONE))
        assertEquals(FirstRunStep.LINK_PHONE, next(FirstRunStep.WELCOME))
        assertEquals(FirstRunStep.AUTO_START, next(FirstRunStep.WELCOME, FirstRunStep.LINK_PHONE))
        // AUTO_START is not needed when the startup choice is already DCA, so nextStep returns
        // null.
        assertNull(next(FirstRunStep.WELCOME, FirstRunStep.LINK_PHONE, autoStart = Choice.DCA))
        assertNull(next(*FirstRunStep.entries.toTypedArray()))
    }

    @Test
    fun startupPropertyMapsToAChoice() {
        val own = "com.ralriro.drone"
        // A missing value and an unrecognised package both map to UNKNOWN; the app's own package
        // still matches when it has surrounding spaces.
        assertEquals(Choice.UNKNOWN, StartupApp.choice(null, own))
        assertEquals(Choice.NONE, StartupApp.choice("", own))
        assertEquals(Choice.DCA, StartupApp.choice(" com.ralriro.drone ", own))
        assertEquals(Choice.PILOT2, StartupApp.choice(StartupApp.PILOT2_PACKAGE, own))
        assertEquals(Choice.UNKNOWN, StartupApp.choice("com.example.other", own))
    }
}
