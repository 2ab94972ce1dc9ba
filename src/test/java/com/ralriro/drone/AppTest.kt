/*
 * Base class for the Robolectric tests. Before each test it creates StreamService and registers
 * its binder, so any activity that binds the service gets this instance; after each test it stops
 * any phone server and destroys the service. Its helpers advance the paused main looper, click
 * views and dialog buttons, and read and write aircraft values through KeyManager. It also runs a
 * local WebSocket server that plays the phone and records what the app sends.
 */
package com.ralriro.drone

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the app's real StreamService as Android would and binds it for every screen, on the
 * DJI stand-in; tears it down after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var serviceController: ServiceController<StreamService>
    val service: StreamService get() = serviceController.get()
    private var phone: PhoneServer? = null

    @Before
    fun startService() {
        serviceController = Robolectric.buildService(StreamService::class.java).create()
        // Robolectric hands this binder to any bindService call for the StreamService component.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, StreamService::class.java), service.onBind(Intent()),
        )
    }

    @After
    fun stopService() {
        phone?.stop(500)
        serviceController.destroy()
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; with 0 it runs only what
     * is already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper in real time until [done] holds, for work on the app's own threads. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Fails with IllegalStateException once the deadline passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle(20)
        }
    }

    fun connectAircraft() {
        SDKManager.getInstance().connectAircraft()
        idle()
    }

    fun <T> put(info: DJIKeyInfo<T>, value: T) = KeyManager.getInstance().put(KeyTools.createKey(info), value)

    fun <T> value(info: DJIKeyInfo<T>): T? = KeyManager.getInstance().getValue(KeyTools.createKey(info))

    fun tap(view: View) {
        // performClick returns false when the view has no click listener, so a tap on a dead
        // control fails the test instead of passing silently.
        check(view.performClick()) { "not clickable: $view" }
        idle()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun confirm(which: Int = AlertDialog.BUTTON_POSITIVE) {
        // Acts on the latest dialog that Robolectric saw.
        dialog().getButton(which).performClick()
        idle()
    }

    /** A phone on 127.0.0.1:8888 that records what the app sends. */
    fun phone(): PhoneServer = PhoneServer().also {
        phone = it
        // Address reuse lets each test bind the same port soon after the previous server closed.
        // The short sleep gives the server thread time to start listening, since start returns at
        // once.
        it.isReuseAddr = true
        it.start()
        Thread.sleep(200)
    }

    fun pairPhone(): PhoneServer {
        val p = phone()
        waitFor { service.pairStatus == PairStatus.PAIRED }
        return p
    }

    class PhoneServer : WebSocketServer(InetSocketAddress("127.0.0.1", 8888)) {
        /**
         * These are thread-safe lists, because server callbacks run on the server's threads while
         * the test reads them.
         */
        val texts = CopyOnWriteArrayList<String>()
        val frames = CopyOnWriteArrayList<ByteBuffer>()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = Unit
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = Unit
        override fun onMessage(conn: WebSocket, message: String) { texts += message }
        override fun onMessage(conn: WebSocket, message: ByteBuffer) { frames += message }
        override fun onError(conn: WebSocket?, ex: Exception) = Unit
        override fun onStart() = Unit
    }
}
