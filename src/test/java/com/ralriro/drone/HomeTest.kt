/*
 * Checks MainActivity's home screen in two ways. First, a banner advising about DJI Pilot 2
 * appears when that package is installed. Second, a health pill reads Error for the given aircraft
 * values and opens HmsActivity with the same values. The @Before step marks every FirstRunStep
 * done in FirstRunStore, so the home layout is the one expected on launch. The HMS screen is then
 * fed new key values while it is open, to confirm that its message list updates.
 */
package com.ralriro.drone

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ralriro.drone.firstrun.FirstRunStep
import com.ralriro.drone.firstrun.FirstRunStore
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.flightcontroller.HealthInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    @Before
    fun firstRunDone() {
        val store = FirstRunStore(app)
        FirstRunStep.entries.forEach { store.markDone(it) }
    }

    @Test
    fun pilot2AdvisoryShowsUntilDismissed() {
        // Robolectric's package manager shadow registers com.dji.industry.pilot as an installed,
        // enabled app; that alone is expected to bring up the banner.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.dji.industry.pilot"
            applicationInfo = ApplicationInfo().apply { packageName = "com.dji.industry.pilot"; enabled = true }
        })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3_000)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutHome).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bannerPilot2).visibility)
        assertTrue(main.findViewById<TextView>(R.id.tvPilot2Advisory).text.startsWith("DJI Pilot 2 is running."))
        // Dismissing hides the banner at once, with no idle needed before the check.
        tap(main.findViewById(R.id.btnPilot2Dismiss))
        assertEquals(View.GONE, main.findViewById<View>(R.id.bannerPilot2).visibility)
    }

    @Test
    fun healthPillOpensTheHmsScreenWithTheAircraftsValues() {
        connectAircraft()
        // The aircraft values are set before MainActivity is built: a firmware string, 20%
        // battery, one HealthInfo entry and an inserted SD card. With this combination the overall
        // label is expected to read Error.
        put(FlightControllerKey.KeyFirmwareVersion, "10.01.0203")
        put(BatteryKey.KeyChargeRemainingInPercent, 20)
        put(FlightControllerKey.KeyHealthInfos, listOf(HealthInfo("0x16", "Compass interference", "Move away from metal", 2)))
        put(CameraKey.KeySDCardInserted, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3_000)
        assertEquals("Error", main.findViewById<TextView>(R.id.tvHealthLabel).text.toString())

        tap(main.findViewById(R.id.btnHealthStatus))
        // The pill click only records an intent in the activity's shadow, so the test builds
        // HmsActivity from that intent itself.
        val intent = shadowOf(main).nextStartedActivity
        val hms = Robolectric.buildActivity(HmsActivity::class.java, intent).setup().get()
        idle()
        assertEquals("Error", hms.findViewById<TextView>(R.id.tvHmsOverall).text.toString())
        assertEquals("Firmware 10.01.0203", hms.findViewById<TextView>(R.id.tvHmsFirmware).text.toString())
        // Four tiles are expected in the grid for these values.
        assertEquals(4, hms.findViewById<LinearLayout>(R.id.hmsTileGrid).childCount)
        // Each message row is a LinearLayout whose first child is the message title text.
        val message = (hms.findViewById<LinearLayout>(R.id.hmsMessageList).getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        assertEquals("Compass interference", message.text.toString())

        // Clearing the health list while the screen is open must replace the rows with a single No
        // messages text view, so the first child becomes a TextView instead of a row.
        put(BatteryKey.KeyChargeRemainingInPercent, 90)
        put(FlightControllerKey.KeyHealthInfos, emptyList())
        idle()
        assertEquals("No messages", (hms.findViewById<LinearLayout>(R.id.hmsMessageList).getChildAt(0) as TextView).text.toString())
    }
}
