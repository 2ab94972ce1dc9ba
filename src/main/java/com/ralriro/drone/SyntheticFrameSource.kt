package com.ralriro.drone

import kotlin.math.abs

/**
 * Generates synthetic 640×480 video frames.
 *
 * The content is a bright vertical bar sweeping horizontally over a diagonal gradient, so
 * motion across frames is visibly different.
 *
 * Stateless beyond the `tick` passed in — one instance can be reused for any number of callers.
 */
class SyntheticFrameSource {

    private fun luma(x: Int, y: Int, tick: Int): Int {
        // The bar is centred on column tick % WIDTH and covers the 27 columns within 13 of it, so
        // it wraps back to the left edge every 640 ticks.
        if (abs(x - (tick % WIDTH)) < BAR_HALF_WIDTH) return 255
        // The gradient repeats every 256 and shifts 2 steps per tick, e.g. x=10, y=20, tick=3
        // gives 36.
        return ((x + y + tick * 2) and 0xFF)
    }

    /** GRAY8: width × height bytes, no chroma. */
    fun nextGray8(tick: Int): ByteArray {
        val bytes = ByteArray(WIDTH * HEIGHT)
        var i = 0
        for (y in 0 until HEIGHT) {
            for (x in 0 until WIDTH) {
                // toByte keeps the low 8 bits, so luma values 128..255 are stored as negative
                // bytes.
                bytes[i++] = luma(x, y, tick).toByte()
            }
        }
        return bytes
    }

    /** NV21: Y plane followed by interleaved VU at half resolution. */
    fun nextNv21(tick: Int): ByteArray {
        // Y plane plus a half-size VU plane: 307200 + 153600 = 460800 bytes, 1.5 bytes per pixel.
        val bytes = ByteArray(WIDTH * HEIGHT + (WIDTH / 2) * (HEIGHT / 2) * 2)
        var i = 0
        for (y in 0 until HEIGHT) {
            for (x in 0 until WIDTH) {
                bytes[i++] = luma(x, y, tick).toByte()
            }
        }
        // Chroma bases change per frame; masking keeps every sample in 0..255 before it is
        // narrowed to a byte.
        val cv = (tick * 3) and 0xFF
        val cu = (tick * 5 + 128) and 0xFF
        for (y in 0 until HEIGHT / 2) {
            for (x in 0 until WIDTH / 2) {
                bytes[i++] = ((cv + x) and 0xFF).toByte() // V
                bytes[i++] = ((cu + y) and 0xFF).toByte() // U
            }
        }
        return bytes
    }

    /** RGBA: 4 bytes/pixel, alpha always opaque. */
    fun nextRgba(tick: Int): ByteArray {
        val bytes = ByteArray(WIDTH * HEIGHT * 4)
        var i = 0
        for (y in 0 until HEIGHT) {
            for (x in 0 until WIDTH) {
                val l = luma(x, y, tick)
                bytes[i++] = l.toByte()                       // R
                bytes[i++] = ((x + tick) and 0xFF).toByte()   // G
                bytes[i++] = ((y + tick) and 0xFF).toByte()   // B
                bytes[i++] = 0xFF.toByte()                    // A
            }
        }
        return bytes
    }

    companion object {
        private const val BAR_HALF_WIDTH = 14
        const val WIDTH = 640
        const val HEIGHT = 480
    }
}
