/*
 * Paints raw RGBA frames onto a TextureView surface, or a centered text placeholder when there is
 * nothing to show. Each frame is copied into one shared bitmap, stretched over the locked canvas
 * and posted. The bitmap is created lazily, replaced when the frame size changes, and dropped by
 * recycle().
 */
package com.ralriro.drone.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.TextureView
import java.nio.ByteBuffer

/**
 * Live video canvas. Renders an RGBA buffer onto a [TextureView]'s [Canvas]:
 *
 *  - [updateFrameRgba] wraps the caller's `ByteArray` via [ByteBuffer.wrap]
 *    (no copy, just a buffer view), then `copyPixelsFromBuffer()` into a
 *    single long-lived, reused Bitmap.
 */
class CameraFeedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextureView(context, attrs) {

    /**
     * Reused every frame as the `Canvas`'s source bitmap. Only reallocated
     * if frame dimensions change.
     */
    private var reuseBitmap: Bitmap? = null
    private val bitmapLock = Any()

    private val placeholderPaint = Paint().apply {
        color = Color.parseColor("#717182")
        textSize = 42f
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    init {
        // Both drawing paths cover the whole canvas, so the view declares that it has no
        // transparent pixels.
        isOpaque = true
    }

    /**
     * Copies an RGBA frame into the reuse bitmap and draws it scaled onto the
     * `TextureView`.
     *
     * No-op while the surface isn't available or the buffer is too short.
     */
    fun updateFrameRgba(data: ByteArray, offset: Int, width: Int, height: Int) {
        if (!isAvailable) return
        // Four bytes per pixel: a 640x480 frame needs 1,228,800 bytes from offset on, and any
        // bytes past that are ignored.
        val total = width * height * 4
        if (data.size - offset < total) return

        // The lock is held through the copy and the draw, so recycle() cannot free the bitmap
        // while a frame is still using it.
        synchronized(bitmapLock) {
            val current = reuseBitmap
            // A size change recycles the old bitmap before allocating a new one, so only one frame
            // bitmap is held at a time.
            val bmp = if (current == null || current.width != width || current.height != height) {
                current?.recycle()
                val fresh = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                reuseBitmap = fresh
                fresh
            } else {
                current
            }

            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data, offset, total))

            val canvas = lockCanvas() ?: return
            try {
                val dst = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
                // A null source rect stretches the whole bitmap to the canvas without keeping the
                // aspect ratio.
                canvas.drawBitmap(bmp, null, dst, null)
            } finally {
                // Posting in finally keeps the surface from staying locked if drawing throws.
                unlockCanvasAndPost(canvas)
            }
        }
    }

    /** Draws a simple text placeholder. */
    fun showPlaceholder(message: String) {
        if (!isAvailable) return
        val canvas = lockCanvas() ?: return
        try {
            canvas.drawColor(Color.parseColor("#0A0E14"))
            canvas.drawText(
                message,
                canvas.width / 2f,
                canvas.height / 2f,
                placeholderPaint,
            )
        } finally {
            unlockCanvasAndPost(canvas)
        }
    }

    fun recycle() {
        synchronized(bitmapLock) {
            reuseBitmap?.recycle()
            // With the field cleared, the next frame allocates a fresh bitmap rather than reusing
            // a recycled one.
            reuseBitmap = null
        }
    }
}
