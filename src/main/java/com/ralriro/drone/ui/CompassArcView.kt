/*
 * Draws a heading tape: a fixed bump-shaped curve with ticks, a center needle and three numeric
 * chips, where only the chip labels and the curve's brightness depend on the heading. Setting
 * heading eases toward the new value the short way round the circle. It then requests a repaint
 * through a throttle that allows one invalidate per interval and defers the rest with a single
 * posted runnable. All geometry lives in a 720x58 unit space; the curve and its normals are
 * sampled once at construction and scaled by width/720 when the view is sized and drawn.
 */
package com.ralriro.drone.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ralriro.drone.R
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow

/**
 * The heading tape — a cubic arc with a ±[range] window around the current
 * heading: minor ticks every 1°, major every 5°, end-fade gradient, and mono
 * apex/flank chips with dark backplates.
 *
 * Repaint path is throttled: incoming headings are eased toward the target
 * (250ms time constant), and our own invalidations are capped to one per
 * [REPAINT_INTERVAL_MS] (100ms).
 */
class CompassArcView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /** Current heading in degrees, or null when no heading data. */
    var heading: Float? = null
        set(value) {
            field = value
            if (value == null) {
                smoothedHeading = null
                contentDescription = "Heading unavailable"
            } else {
                val target = norm(value)
                val nowMs = SystemClock.elapsedRealtime()
                val cur = smoothedHeading
                // The first sample after null snaps to the target. Later samples move a fraction
                // 1-exp(-dt/250) of the way, e.g. 33% for a sample 100ms after the last, and the
                // 1..1000ms clamp caps one step at about 98%.
                smoothedHeading = if (cur == null) {
                    target
                } else {
                    val dt = (nowMs - lastSampleAtMs).coerceIn(1L, 1000L).toFloat()
                    val alpha = 1 - exp(-dt / SMOOTH_TAU_MS)
                    // Easing along the signed shortest delta takes 350 toward 10 through 0 (+20)
                    // rather than back through 180.
                    norm(cur + shortestDelta(cur, target) * alpha)
                }
                lastSampleAtMs = nowMs
                contentDescription = "Heading ${smoothedHeading!!.toInt()} degrees"
            }
            // Null headings repaint too, so the curve dims and the chips switch to dashes.
            scheduleRepaint()
        }

    /** Half-window in degrees (default ±5°). Major ticks every 5°. */
    var range: Int = 5
        set(value) {
            field = value
            invalidate()
        }

    // region geometry (720x58 unit space, cx=360, half=240)
    private fun xAt(u: Float) = CX + u * HALF
    /**
     * For u in -1..1, x spans 120..600 and y is 20 at the apex and 48 at both ends, because
     * 1-|u|^3 lifts the middle.
     */
    private fun yAt(u: Float) = BASE_Y - (1 - abs(u).pow(3)) * PEAK

    /**
     * Truncates to a lower sample, e.g. u=0.2 gives 57.6 and so index 57; the clamp keeps u=1 at
     * the last index, 96.
     */
    private fun sampleIndex(u: Float): Int =
        (((u + 1) / 2f) * SAMPLES).toInt().coerceIn(0, SAMPLES)

    // Palette
    private val chipFill = 0xD10A0E14.toInt()        // rgba(10,14,20,0.82)
    private val flankBorder = 0x24FFFFFF             // rgba(255,255,255,0.14)
    private val minorTickColor = 0x70FFFFFF         // rgba(255,255,255,0.44)
    private val cyan = ContextCompat.getColor(context, R.color.cyan)
    private val textDim = ContextCompat.getColor(context, R.color.text_secondary)

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.argb(140, 0, 0, 0)
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val majorTickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = cyan
    }
    private val minorTickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = minorTickColor
    }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = cyan
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = cyan
    }
    private val chipFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = chipFill
    }
    private val chipBorderApexPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = cyan
    }
    private val chipBorderFlankPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = flankBorder
    }
    private val apexTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        color = cyan
    }
    private val flankTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        color = textDim
    }

    private val arcPath = Path()
    private val chipRect = RectF()

    private val curveX = FloatArray(SAMPLES + 1)
    private val curveY = FloatArray(SAMPLES + 1)
    private val normalX = FloatArray(SAMPLES + 1)
    private val normalY = FloatArray(SAMPLES + 1)

    // heading smoothing state
    private var smoothedHeading: Float? = null
    private var lastSampleAtMs = 0L
    private var lastInvalidateAtMs = 0L
    private var repaintPending = false
    private val repaintRunnable = Runnable {
        repaintPending = false
        lastInvalidateAtMs = SystemClock.uptimeMillis()
        invalidate()
    }

    init {
        isClickable = false
        isFocusable = false
        // precompute the unit-space arc + outward normals, sampled along u
        for (i in 0..SAMPLES) {
            val u = -1f + 2f * i / SAMPLES
            curveX[i] = xAt(u)
            curveY[i] = yAt(u)
            // tangent: central difference over ±NORMAL_EPS
            val tx = xAt(u + NORMAL_EPS) - xAt(u - NORMAL_EPS)
            val ty = yAt(u + NORMAL_EPS) - yAt(u - NORMAL_EPS)
            // Falls back to 1 so a zero-length tangent cannot divide by zero.
            val len = hypot(tx, ty).takeIf { it > 0 } ?: 1f
            // At the apex the tangent points along +x, and its quarter turn (-ty, tx) is (0, 1),
            // so ticks extend downward from the curve there.
            normalX[i] = -ty / len
            normalY[i] = tx / len
        }
        contentDescription = "Heading unavailable"
    }

    private fun scheduleRepaint() {
        val now = SystemClock.uptimeMillis()
        val since = now - lastInvalidateAtMs
        // E.g. 40ms after the last invalidate, the runnable is posted 60ms out. Headings arriving
        // meanwhile only update smoothedHeading, which onDraw reads when the repaint fires.
        if (since >= REPAINT_INTERVAL_MS) {
            // Cancelling the posted runnable prevents a second invalidate right after this one.
            removeCallbacks(repaintRunnable)
            repaintPending = false
            lastInvalidateAtMs = now
            invalidate()
        } else if (!repaintPending) {
            repaintPending = true
            postDelayed(repaintRunnable, REPAINT_INTERVAL_MS - since)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0) return
        // Stroke widths and text sizes are given in unit space, e.g. s=1.5 at 1080px wide.
        val s = w / SPACE_W
        shadowPaint.strokeWidth = 4f * s
        arcPaint.strokeWidth = 1.75f * s
        majorTickPaint.strokeWidth = 1.5f * s
        minorTickPaint.strokeWidth = 1f * s
        needlePaint.strokeWidth = 2f * s
        chipBorderApexPaint.strokeWidth = 1f * s
        chipBorderFlankPaint.strokeWidth = 1f * s
        apexTextPaint.textSize = 15f * s
        flankTextPaint.textSize = 12f * s
        // 5-stop horizontal fade, 16..84%
        arcPaint.shader = LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            intArrayOf(
                Color.argb(0, 0, 217, 255),
                Color.argb(217, 0, 217, 255),
                Color.argb(255, 0, 217, 255),
                Color.argb(217, 0, 217, 255),
                Color.argb(0, 0, 217, 255),
            ),
            floatArrayOf(0f, 0.16f, 0.5f, 0.84f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        if (w <= 0f) return
        val s = w / SPACE_W
        // Centers the drawing vertically: at s=1.5 it is 87px tall, so a 100px view leaves 6.5px
        // above it.
        val offsetY = (height - SPACE_H * s) / 2f

        // the main curve
        arcPath.reset()
        for (i in 0..SAMPLES) {
            val px = curveX[i] * s
            val py = curveY[i] * s + offsetY
            if (i == 0) arcPath.moveTo(px, py) else arcPath.lineTo(px, py)
        }
        // Paint alpha multiplies the shader output, so the whole gradient dims together.
        arcPaint.alpha = if (smoothedHeading == null) (NO_DATA_ALPHA * 255).toInt() else 255
        canvas.drawPath(arcPath, shadowPaint)
        canvas.drawPath(arcPath, arcPaint)

        // ticks every 1°: length 5, major (k%5==0) length 10
        val span = range.coerceAtLeast(1)
        for (k in -span..span) {
            val idx = sampleIndex(k.toFloat() / span)
            val px = curveX[idx] * s
            val py = curveY[idx] * s + offsetY
            // Negative multiples count too, since -5 % 5 is 0.
            val major = k % 5 == 0
            val len = (if (major) 10f else 5f) * s
            val nx = normalX[idx] * len
            val ny = normalY[idx] * len
            canvas.drawLine(px, py, px + nx, py + ny, if (major) majorTickPaint else minorTickPaint)
        }

        // center needle (tick 12) + center dot
        val cx = CX * s
        val cy = yAt(0f) * s + offsetY
        // yAt(0) is the apex at y=20, so the needle rises 12 units above it.
        canvas.drawLine(cx, cy - 12f * s, cx, cy, needlePaint)
        canvas.drawCircle(cx, cy, 2.5f * s, dotPaint)

        // chips: apex below the needle (half-width 25), flanks above the arc ends (half-width 21)
        val apex = smoothedHeading
        // Chips show the heading at the apex, heading minus span on the left and plus span on the
        // right, e.g. 2° with span 5 reads 357, 002 and 007.
        val apexLabel = apex?.let { "${fmt(it)}°" } ?: "---°"
        val leftLabel = apex?.let { "${fmt(it - span)}°" } ?: "---°"
        val rightLabel = apex?.let { "${fmt(it + span)}°" } ?: "---°"

        // Centered 21 units below the apex at y=41, so with half-height 11 it spans 30..52.
        drawChip(
            canvas, cx, (yAt(0f) + 21f) * s + offsetY,
            25f * s, 11f * s,
            apexLabel, chipBorderApexPaint, apexTextPaint,
        )
        drawChip(
            canvas, xAt(-1f) * s, (yAt(-1f) - 4f) * s + offsetY,
            21f * s, 11f * s,
            leftLabel, chipBorderFlankPaint, flankTextPaint,
        )
        drawChip(
            canvas, xAt(1f) * s, (yAt(1f) - 4f) * s + offsetY,
            21f * s, 11f * s,
            rightLabel, chipBorderFlankPaint, flankTextPaint,
        )
    }

    private fun drawChip(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        halfW: Float,
        halfH: Float,
        label: String,
        borderPaint: Paint,
        textPaint: Paint,
    ) {
        chipRect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH)
        canvas.drawRect(chipRect, chipFillPaint)
        canvas.drawRect(chipRect, borderPaint)
        // ascent is negative and descent positive, so subtracting their half-sum centers the
        // glyphs vertically on cy.
        val textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(label, cx, textY, textPaint)
    }

    // truncated to int, zero-padded to three digits
    private fun fmt(deg: Float) = norm(deg).toInt().toString().padStart(3, '0')

    private fun norm(deg: Float): Float {
        // Kotlin's % keeps the dividend's sign, so adding 360 and taking % again maps -10 to 350
        // and 370 to 10.
        return (deg % 360f + 360f) % 360f
    }

    /** Signed shortest delta from→to. */
    private fun shortestDelta(from: Float, to: Float): Float {
        // Both inputs are in 0..360, so adding 540 keeps the sum positive: from 350 to 10 gives
        // 200%360-180 = +20, and from 10 to 350 gives -20; results lie in -180..180.
        return (to - from + 540f) % 360f - 180f
    }

    companion object {
        private const val SPACE_W = 720f
        private const val SPACE_H = 58f
        private const val CX = 360f
        private const val BASE_Y = 48f
        private const val PEAK = 28f
        private const val DROP = 3f
        private const val HALF = 240f
        private const val SAMPLES = 96
        private const val SMOOTH_TAU_MS = 250f   // ~250ms heading ease
        private const val REPAINT_INTERVAL_MS = 100L
        private const val NORMAL_EPS = 0.004f
        // curve alpha when there is no heading
        private const val NO_DATA_ALPHA = 0.35f
    }
}
