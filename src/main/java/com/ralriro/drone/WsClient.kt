package com.ralriro.drone

import android.util.Log
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI
import java.nio.ByteBuffer

/**
 * WebSocket client connecting from drone (client) to phone (server).
 *
 * Binary frame v2 format:
 * [1: version][4: width][4: height][1: camera_source][1: pixel_format][8: lat][8: lon][4: alt][N: pixels]
 * Total header size: 31 bytes. Total: 31 + width * height * bytes_per_pixel bytes.
 *
 * Text frames from phone: received via onMessage and handed to [messageCallback].
 *
 * Backpressure: once the connection still holds buffered data from a previous send, any newly
 * submitted frame is dropped outright rather than queued behind it.
 *
 * [CONNECTION_LOST_TIMEOUT_SEC] bounds how long a dead connection can go undetected.
 */
class WsClient(serverUri: URI) : WebSocketClient(serverUri) {

    // Fires once the connection is established.
    var onOpenCallback: (() -> Unit)? = null
    /**
     * Invoked on the socket's own thread, not the main thread.
     */
    var messageCallback: ((String) -> Unit)? = null

    // Fires when the connection drops.
    var onCloseCallback: (() -> Unit)? = null

    init {
        // Detect a dead connection (not just a clean socket close) via ping/pong.
        connectionLostTimeout = CONNECTION_LOST_TIMEOUT_SEC
    }

    override fun onOpen(handshake: ServerHandshake?) {
        Log.d(TAG, "Connected to phone: $uri")
        onOpenCallback?.invoke()
    }

    override fun onMessage(message: String?) {
        if (message != null) {
            Log.d(TAG, "Message from phone: ${message.take(120)}")
            messageCallback?.invoke(message)
        }
    }

    override fun onMessage(bytes: ByteBuffer?) {
        // Phone doesn't send binary frames to the drone
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        Log.d(TAG, "Disconnected from phone (code=$code, reason=$reason, remote=$remote)")
        onCloseCallback?.invoke()
    }

    override fun onError(ex: Exception?) {
        Log.w(TAG, "Connection error: ${ex?.message}")
    }

    fun sendText(json: String) {
        // Text sent while not open is dropped silently, with no error or retry.
        if (!isOpen) return
        send(json)
    }

    fun sendFrame(
        pixels: ByteArray,
        width: Int,
        height: Int,
        cameraSource: Byte,
        pixelFormat: Byte,
        lat: Double,
        lon: Double,
        alt: Float
    ) {
        // Sending on a connection that is not open would throw, so the frame is dropped instead.
        if (!isOpen) return
        // Data from a previous send still buffered = the link is backed up; drop this frame.
        if (connection.hasBufferedData()) return

        // ByteBuffer is big-endian by default, so every multi-byte header field goes out in
        // network order. A GRAY8 640×480 frame is 31 + 307200 = 307231 bytes.
        val buf = ByteBuffer.allocate(HEADER_SIZE + pixels.size)
            .put(PROTOCOL_VERSION)
            .putInt(width)
            .putInt(height)
            .put(cameraSource)
            .put(pixelFormat)
            .putDouble(lat)
            .putDouble(lon)
            .putFloat(alt)
            .put(pixels)
        // The buffer was allocated to exactly header plus pixels and filled completely, so the
        // whole backing array is the message.
        send(buf.array())
    }

    companion object {
        const val TAG = "WsClient"
        const val PORT = 8888

        const val CONNECTION_LOST_TIMEOUT_SEC = 15

        const val PIXEL_FORMAT_GRAY8: Byte = 0
        const val PIXEL_FORMAT_NV21: Byte = 1
        const val PIXEL_FORMAT_NV12: Byte = 2
        const val PIXEL_FORMAT_RGB888: Byte = 3

        const val PROTOCOL_VERSION: Byte = 2
        /**
         * Must equal the sum of the fields written in sendFrame, in the same order.
         */
        const val HEADER_SIZE = 31  // 1+4+4+1+1+8+8+4 bytes
    }
}
