/*
 * Checks what the aircraft side sends to a paired phone: JSON telemetry as text, and binary video
 * frames. Frames are read back as buffers in header order. The header holds a protocol version
 * byte, width and height ints, a source byte, a pixel format byte, latitude and longitude doubles
 * and a float; the pixels follow. One test uses the service's synthetic thermal feed, the other a
 * large NV21 frame delivered through the camera stream manager.
 */
package com.ralriro.drone

import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.interfaces.ICameraStreamManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ToPhoneTest : AppTest() {

    @Test
    fun telemetryJsonThenSyntheticFramesWithTheV2Header() {
        connectAircraft()
        idle(3_000)
        // These are the values the telemetry must echo: latitude -33.9 and battery 76.
        put(FlightControllerKey.KeyAircraftLocation, LocationCoordinate2D(-33.9, 18.4))
        put(BatteryKey.KeyChargeRemainingInPercent, 76)
        val phone = pairPhone()
        // Each poll idles two seconds, which gives periodic telemetry time to be sent.
        waitFor { idle(2_000); phone.texts.any { it.contains("\"type\":\"telemetry\"") } }
        val telemetry = JSONObject(phone.texts.last { it.contains("\"type\":\"telemetry\"") })
        assertEquals(-33.9, telemetry.getDouble("lat"), 1e-9)
        assertEquals(76, telemetry.getInt("battery"))
        // No mission is running, so the flight mode is expected to read manual.
        assertEquals("manual", telemetry.getString("flightMode"))

        // The synthetic feed yields 640×480 GRAY8 frames tagged as the thermal source, so the
        // payload after the header is 307 200 bytes, one per pixel.
        service.setSyntheticFeedEnabled(true)
        waitFor { phone.frames.isNotEmpty() }
        val frame = phone.frames.first()
        assertEquals(WsClient.PROTOCOL_VERSION, frame.get())
        assertEquals(640, frame.int)
        assertEquals(480, frame.int)
        assertEquals(0.toByte(), frame.get()) // thermal source
        assertEquals(WsClient.PIXEL_FORMAT_GRAY8, frame.get())
        assertEquals(-33.9, frame.double, 1e-9)
        assertEquals(18.4, frame.double, 1e-9)
        // The float is read only to step past it to the pixels.
        frame.float
        assertEquals(640 * 480, frame.remaining())
    }

    @Test
    fun largeFrameFromTheWideLensGoesOutAsDownscaledNv21() {
        connectAircraft()
        idle(3_000)
        put(CameraKey.KeyCameraVideoStreamSource, CameraVideoStreamSourceType.WIDE_CAMERA)
        val phone = pairPhone()
        // A 1920×1080 NV21 frame is 3 110 400 bytes at 12 bits per pixel. It must go out scaled to
        // 640×360, which keeps 16:9, with source byte 1 for the wide lens.
        MediaDataCenter.getInstance().cameraStreamManager
            .deliver(ByteArray(1920 * 1080 * 3 / 2), 1920, 1080, ICameraStreamManager.FrameFormat.NV21)
        waitFor { phone.frames.isNotEmpty() }
        val frame = phone.frames.first()
        // Skips the version byte.
        frame.get()
        assertEquals(640, frame.int)
        assertEquals(360, frame.int)
        assertEquals(1.toByte(), frame.get())
        assertEquals(WsClient.PIXEL_FORMAT_NV21, frame.get())
        // A 640×360 NV21 frame is 345 600 bytes, so the buffer limit must be the header plus
        // exactly that.
        assertEquals(WsClient.HEADER_SIZE + 640 * 360 * 3 / 2, frame.limit())
    }
}
