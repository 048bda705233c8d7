/*
 * Draws a progress ring itself, as a stroked arc, instead of using the ProgressBar's own
 * drawables. onSizeChanged sets the radius and the bounding square from the padded size, and
 * onDraw uses both, with a stroke width of radius / strokeScale. In indeterminate mode the arc
 * grows and then shrinks on a 1333 ms cycle while the canvas turns once every 2200 ms, and
 * invalidate keeps the frames coming. In determinate mode the arc starts at the top and sweeps
 * clockwise in proportion to progress / max. The colour comes from the progressBarColor XML
 * attribute or from setProgressBarColor.
 */
package com.brarelix.saveit.utils.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.ProgressBar
import com.brarelix.saveit.R
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

class CircularProgressBar : ProgressBar {
    private var color = Color.CYAN
    private var radius = 0f
    private val strokeScale = 5f
    /**
     * Zero means the animation has not started; the first indeterminate frame stores its uptime
     * here.
     */
    private var startTime: Long = 0
    private var startAngle = 0f
    /**
     * -1 marks the growing half; the first frame of the shrinking half captures startAngle here.
     */
    private var baseAngle = 0f
    /**
     * Stays empty, and radius stays 0, until the first onSizeChanged.
     */
    private val rectF = RectF()
    private val paint = Paint()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar)
        // The field default is kept when the progressBarColor attribute is absent.
        color = array.getColor(R.styleable.CircularProgressBar_progressBarColor, Color.CYAN)
        array.recycle()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar)
        color = array.getColor(R.styleable.CircularProgressBar_progressBarColor, Color.CYAN)
        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        if (isIndeterminate) {
            val animationCycleDuration = 1333
            val sweepAngle = 280
            var sweep : Float
            val currentTime = SystemClock.uptimeMillis()
            if (startTime == 0L) startTime = currentTime
            val timeInAnimationCycle = (currentTime - startTime) % animationCycleDuration
            val progressRatio = timeInAnimationCycle / animationCycleDuration.toFloat()
            // Eases the arc growing in the first half of the cycle and shrinking in the second
            val transitionRatio: Float = if (progressRatio < 0.5f) {
                val s = sin(progressRatio * PI).toFloat()
                // The fourth power of a sine eases the motion: progressRatio 0.25 gives sin(π/4)^4
                // / 2 = 0.125. Both branches meet at 0.5, so transitionRatio rises smoothly from 0
                // to just under 1.
                s * s * s * s / 2f
            } else {
                val x = (progressRatio - 0.5f)
                val s = sin(x * PI).toFloat()
                s * s * s * s / 2f + 0.5f
            }
            if (transitionRatio < 0.5f) {
                // For example, transitionRatio 0.25 gives a 140° sweep, and 0.5 gives the full
                // 280°.
                sweep = (transitionRatio * 2f * sweepAngle)
                baseAngle = -1f
            } else {
                if (baseAngle < 0) baseAngle = startAngle
                sweep = ((1f - transitionRatio) * 2f * sweepAngle)
                // The start moves forward as the sweep shrinks, so startAngle + sweep stays at
                // baseAngle + 280 and the tail catches up to a fixed head. The advanced startAngle
                // carries into the next cycle, so each cycle begins 280° further round.
                startAngle = baseAngle + ((transitionRatio - 0.5f) * 2f * sweepAngle)
            }
            canvas.rotate((currentTime - startTime) % 2200 / 2200f * 360f, (width / 2).toFloat(), (height / 2).toFloat())
            paint.run {
                isAntiAlias = true
                color = this@CircularProgressBar.color
                style = Paint.Style.STROKE
                strokeWidth = (radius / strokeScale)
            }
            canvas.drawArc(rectF, startAngle, sweep, false, paint)
            // Requests the next frame, which keeps the animation running for as long as the bar is
            // indeterminate.
            invalidate()
            return
        } else {
            paint.apply {
                style = Paint.Style.STROKE
                strokeWidth = (radius / strokeScale)
                color = this@CircularProgressBar.color
            }
            // Starts at -90°, which is 12 o'clock. With progress 25 and max 100, the sweep is 90°.
            canvas.drawArc(rectF, -90f, progress * 360f / max, false, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        radius = (min(w - paddingLeft - paddingRight, h - paddingTop - paddingBottom) / 2f)
        // The ring keeps 70% of the half-size. At 200×300 px with no padding, this gives 100 → 70,
        // a rect of (30, 80, 170, 220) and a stroke of 14.
        radius -= (0.3f * radius)
        rectF[(w / 2).toFloat() - radius, (h / 2).toFloat() - radius, (w / 2).toFloat() + radius] = (h / 2).toFloat() + radius
    }

    /**
     * The new colour is read on the next onDraw; this method does not request a redraw itself.
     */
    fun setProgressBarColor(color: Int) {
        this.color = color
    }
}
