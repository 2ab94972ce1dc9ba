// Stand-in for the phone app that DCA streams to (README): a WebSocket server on 127.0.0.1:8888
// that beacons "DCA:phone" to UDP 127.0.0.1:8889, prints each telemetry JSON and a one-line
// summary of each binary frame it receives, and sends each line typed on its standard input,
// e.g. {"type":"detection","species":"cattle","confidence":0.9}, as a JSON text message.
package phone

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

fun main() {
    val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 8888)) {
        override fun onStart() = println("phone: listening on 127.0.0.1:8888")
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = println("phone: DCA connected")
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = println("phone: DCA disconnected")
        override fun onError(conn: WebSocket?, ex: Exception) = println("phone: error ${ex.message}")
        override fun onMessage(conn: WebSocket, message: String) = println("phone: text $message")

        // Frame v2 header: version, width, height, camera source, pixel format, lat, lon, alt.
        override fun onMessage(conn: WebSocket, message: ByteBuffer) = println(
            "phone: frame v${message.get()} ${message.int}x${message.int} source=${message.get()} " +
                "format=${message.get()} lat=${message.double} lon=${message.double} alt=${message.float} " +
                "pixels=${message.remaining()} bytes",
        )
    }
    server.isReuseAddr = true
    server.start()
    thread(isDaemon = true) {
        DatagramSocket().use { socket ->
            val beacon = "DCA:phone".toByteArray()
            while (true) {
                socket.send(DatagramPacket(beacon, beacon.size, InetAddress.getLoopbackAddress(), 8889))
                Thread.sleep(2_000)
            }
        }
    }
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach { server.broadcast(it.trim()) }
    server.stop()
}
