/*
 * Draws a fixed brand mark scaled to the view's width, animated only through pulse, whose setter
 * repaints. Drawing runs in stages: legs and spine go into an offscreen layer where three circles
 * are cleared out, then rings and dots are drawn over the composited result, and then the optional
 * pulse ring is drawn.
 */
package com.ralriro.drone.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ralriro.drone.R

/**
 * Brand mark — the DCA symbol drawn in a 760x760 frame: legs, center spine
 * and knockout holes at the three outer nodes, node rings and dots, and an
 * expanding ring around the top node while [pulse] is running.
 */
class DcaSymbolView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** 0..1 pulse progress; the ring is drawn only strictly between 0 and 1. */
    var pulse: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val lineColor = ContextCompat.getColor(context, R.color.dca_brand_sand)
    private val nodeColor = ContextCompat.getColor(context, R.color.dca_brand_ochre)

    // Everything below is in 760x760 frame units.
    private val legs = Path().apply {
        moveTo(TOP_X, TOP_Y)       // top node
        lineTo(FOOT_L_X, FOOT_Y)   // bottom-left
        lineTo(HUB_X, HUB_Y)       // center V point
        lineTo(FOOT_R_X, FOOT_Y)   // bottom-right
        close()
    }

    private val legPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = lineColor
        style = Paint.Style.STROKE
        strokeWidth = 50f
        strokeJoin = Paint.Join.ROUND
    }
    private val spinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = lineColor
        strokeWidth = 21f
    }
    private val cutPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = lineColor }
    private val lineRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = lineColor
        style = Paint.Style.STROKE
        strokeWidth = 25f
    }
    private val nodePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = nodeColor }
    private val nodeRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = nodeColor
        style = Paint.Style.STROKE
        strokeWidth = 25f
    }
    private val pulsePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        val save = canvas.save()
        // Only width sets the scale, e.g. 380px wide gives 0.5; height is not consulted.
        val scale = width / FRAME
        canvas.scale(scale, scale)

        // Legs + spine; knockout holes at the three outer nodes (none at the hub).
        val layer = canvas.saveLayer(-50f, -50f, FRAME + 50f, FRAME + 50f, null)
        canvas.drawPath(legs, legPaint)
        canvas.drawLine(TOP_X, TOP_Y, HUB_X, HUB_Y, spinePaint)
        // Hole radius 71.5 equals ring radius 84 minus half the 25-wide ring stroke, so each
        // ring's inner edge meets its hole exactly.
        canvas.drawCircle(TOP_X, TOP_Y, CUT_R, cutPaint)
        canvas.drawCircle(FOOT_L_X, FOOT_Y, CUT_R, cutPaint)
        canvas.drawCircle(FOOT_R_X, FOOT_Y, CUT_R, cutPaint)
        canvas.restoreToCount(layer)

        // Node rings + dots.
        for (fx in floatArrayOf(FOOT_L_X, FOOT_R_X)) {
            canvas.drawCircle(fx, FOOT_Y, 84f, lineRingPaint)
            canvas.drawCircle(fx, FOOT_Y, 34f, linePaint)
        }
        // The hub gets only a solid dot, since no hole was cut there.
        canvas.drawCircle(HUB_X, HUB_Y, 42f, linePaint)
        canvas.drawCircle(TOP_X, TOP_Y, 84f, nodeRingPaint)
        canvas.drawCircle(TOP_X, TOP_Y, 40f, nodePaint)

        // Expanding, fading ring around the top node.
        if (pulse > 0f && pulse < 1f) {
            // Color is set before alpha because setting the color replaces the alpha as well.
            pulsePaint.color = nodeColor
            // Alpha falls from 178.5 to 0 and stroke from 18 to 0 as pulse goes from 0 to 1; at
            // 0.5 that is alpha 89, stroke 9 and radius 161.5.
            pulsePaint.alpha = ((1f - pulse) * 178.5f).toInt()
            pulsePaint.strokeWidth = (1f - pulse) * 18f
            // The ring starts at radius 96.5, the outer edge of the node ring (84 + 12.5).
            canvas.drawCircle(TOP_X, TOP_Y, pulse * 130f + 96.5f, pulsePaint)
        }

        // Restoring to the first save undoes the scale, so later drawing on this canvas is
        // unaffected.
        canvas.restoreToCount(save)
    }

    companion object {
        const val FRAME = 760f
        const val REACH = 497.4f
        private const val CUT_R = 71.5f
        private const val FOOT_L_X = 96.5f
        private const val FOOT_R_X = 663.5f
        private const val FOOT_Y = 663.5f
        private const val HUB_X = 380f
        private const val HUB_Y = 496.8f
        private const val TOP_X = 380f
        private const val TOP_Y = 96.5f
    }
}
