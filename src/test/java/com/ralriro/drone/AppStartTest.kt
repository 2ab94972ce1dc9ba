/*
 * Drives MainActivity through its start-up in Robolectric. One test follows a normal start from
 * the splash, through the first-run panels, to home. The other makes SDK registration fail and
 * checks that Retry recovers. Both rely on the service that AppTest starts before each test and on
 * its idle helper to advance the main looper's clock.
 */
package com.ralriro.drone

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import dji.v5.manager.SDKManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class AppStartTest : AppTest() {

    @Test
    fun splashSdkStartFirstRunStepsThenHome() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        // Right after create, before start, the splash is showing.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutSplash).visibility)
        controller.start().resume().visible()
        // Three seconds of looper time let SDK start-up finish, after which the splash is gone and
        // the progress bar is full.
        idle(3_000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutSplash).visibility)
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressBarSdk).progress)

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutWelcome).visibility)
        tap(activity.findViewById(R.id.btnWelcomeStart))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutLinkPhone).visibility)
        assertEquals("Looking for your phone…", activity.findViewById<TextView>(R.id.tvLinkStatus).text.toString())
        tap(activity.findViewById(R.id.btnLinkSkip))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutAutoStart).visibility)
        tap(activity.findViewById(R.id.btnAutoLater))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutHome).visibility)
    }

    @Test
    fun failedRegistrationShowsErrorPanelAndRetryRecovers() {
        // The service from @Before is destroyed and started again, so the new instance sees the
        // registration error when it starts.
        serviceController.destroy()
        SDKManager.getInstance().registrationError = "App key refused"
        startService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3_000)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutInitError).visibility)
        assertEquals("Could not start", activity.findViewById<TextView>(R.id.tvInitTitle).text.toString())
        assertEquals("App key refused", activity.findViewById<TextView>(R.id.tvSdkErrorMsg).text.toString())

        SDKManager.getInstance().registrationError = null
        // Clearing the error before Retry lets the second registration succeed and lead to the
        // welcome panel.
        tap(activity.findViewById(R.id.btnRetry))
        assertEquals("Registering the app…", activity.findViewById<TextView>(R.id.tvStatusLabel).text.toString())
        idle(1_000)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutWelcome).visibility)
    }
}
