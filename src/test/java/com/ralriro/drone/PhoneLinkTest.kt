/*
 * Covers discovery of the phone. A UDP beacon sent over loopback to the service's beacon port must
 * pair the phone. With no phone present, the search must time out into a failed state that offers
 * retry and help. The first test points the dca.arp.table system property at a path that does not
 * exist and restores the earlier value in finally, so the ARP table cannot lead to a phone.
 */
package com.ralriro.drone

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class PhoneLinkTest : AppTest() {

    /**
     * Sends the nine bytes of DCA:phone from a fresh socket to loopback on UDP_BEACON_PORT; use
     * closes the socket afterwards.
     */
    private fun beacon() = DatagramSocket().use {
        it.send(DatagramPacket("DCA:phone".toByteArray(), 9, InetAddress.getLoopbackAddress(), StreamService.UDP_BEACON_PORT))
    }

    @Test
    fun beaconFromThePhoneConnectsAndTheHomeChipShowsLinked() {
        val arp = System.getProperty("dca.arp.table")
        // With an empty ARP table only the beacon can lead to the phone.
        System.setProperty("dca.arp.table", "/nonexistent")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val phone = phone()
            // The beacon is resent on every poll, with a 200 ms pause, until the status is PAIRED,
            // so a single early datagram is not the only try.
            waitFor { beacon(); Thread.sleep(200); service.pairStatus == PairStatus.PAIRED }
            idle()
            assertEquals("127.0.0.1", service.connectedPhoneIp)
            assertEquals("Phone linked", activity.findViewById<TextView>(R.id.tvPhoneChip).text.toString())
            // Once linked, a message of type detection_display is expected to be sent to the
            // phone.
            waitFor { phone.texts.any { it.contains("\"type\":\"detection_display\"") } }
        } finally {
            System.setProperty("dca.arp.table", arp)
        }
    }

    @Test
    fun noPhoneFailsPairingWithRetryAndHelp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3_000)
        tap(activity.findViewById(R.id.btnWelcomeStart))
        // Each poll idles for PAIR_TIMEOUT_MS before reading the status, which pushes the search
        // past its timeout.
        waitFor { idle(StreamService.PAIR_TIMEOUT_MS); service.pairStatus == PairStatus.FAILED }
        assertEquals("Phone not found", activity.findViewById<TextView>(R.id.tvLinkStatus).text.toString())
        val action = activity.findViewById<Button>(R.id.btnLinkAction)
        assertEquals("Retry", action.text.toString())

        // Retry must put the status straight back to SEARCHING and update the status text without
        // any idling.
        tap(action)
        assertEquals(PairStatus.SEARCHING, service.pairStatus)
        assertEquals("Looking for your phone…", activity.findViewById<TextView>(R.id.tvLinkStatus).text.toString())

        tap(activity.findViewById(R.id.btnLinkHelp))
        val help = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, help.findViewById<View>(R.id.btnPairHelpDone).visibility)
    }
}
