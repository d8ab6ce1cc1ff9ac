/*
 * Draws three dots in a row and, while attached, makes one of them fully opaque in turn. An
 * endless linear animator steps lit from 0 to DOTS every 900 ms and redraws on each update.
 */
package ir.brareren.ai.asr.dialog.component

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import ir.brareren.ai.asr.dialog.R
import kotlin.math.min

/**
 * Three dots lighting up one after another while attached.
 */
class DotProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.asr_primary) }
    private var lit = 0

    private val animator = ValueAnimator.ofInt(0, DOTS).apply {
        duration = 900
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            lit = it.animatedValue as Int
            invalidate()
        }
    }

    /**
     * The animator runs only between attach and detach, so a detached view schedules no frames.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Each dot takes three radii of width: a 90 px wide view gets radius 10, unless its height
        // is under 20 px, and the centres sit 30 px apart around the middle.
        val radius = min(width / (DOTS * 3f), height / 2f)
        for (i in 0 until DOTS) {
            // Unlit dots keep an alpha of 80 out of 255, so all three stay visible.
            paint.alpha = if (i == lit) 255 else 80
            canvas.drawCircle(width / 2f + (i - 1) * radius * 3, height / 2f, radius, paint)
        }
    }

    companion object {
        private const val DOTS = 3
    }
}
