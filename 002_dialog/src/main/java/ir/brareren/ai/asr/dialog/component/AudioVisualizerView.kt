/*
 * Draws a filled circle in the centre of the view, and its radius pulses with the microphone
 * amplitude. Each value set through visualizerAmp restarts one ValueAnimator. The animator moves
 * animationProgress from its current value up to the new amplitude and then back to zero. Every
 * frame stores that value and invalidates the view, and onDraw maps it to a radius between
 * minRadius and maxRadius. Styled attributes supply the colour, the minimum size and the duration
 * when the view is built.
 */
package ir.brareren.ai.asr.dialog.component

import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.annotation.StyleRes
import ir.brareren.ai.asr.dialog.R
import kotlin.math.min

class AudioVisualizerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var viewHeight = 0
    private var viewWidth = 0
    /**
     * Half of minCircleSize, so 40px gives 20. Integer division drops the remainder, so 41px also
     * gives 20.
     */
    private var minRadius = 0
    private var maxRadius = 0
    /**
     * Current animated fraction between 0 and 1, read by onDraw through calculateRadius.
     */
    private var animationProgress = 0f

    @get:ColorInt
    var circleColor = 0
        /**
         * Set the visualizer's circle color
         *
         * @param color color to be set
         */
        set(color) {
            field = color
            circlePaint.color = color

            invalidate()
        }


    /**
     * Set the minimum size of the visualizer's circle
     *
     * @param minCircleSize minimum size of the visualizer's circle
     */
    @Px
    var minCircleSize = 0
        set(minCircleSize) {
            field = minCircleSize
            minRadius = minCircleSize / 2
            invalidate()
        }

    /**
     * Set the animation duration
     *
     * @param animationDuration animation duration
     */
    var animationDuration: Int = 0
        set(animationDuration) {
            field = animationDuration
            animator.duration = animationDuration.toLong()
        }

    /**
     * Set the animation interpolator
     *
     * @param animationInterpolator animation interpolator
     */
    var animationInterpolator: Interpolator = DEFAULT_INTERPOLATOR
        set(animationInterpolator) {
            field = animationInterpolator
            animator.interpolator = field
        }


    /**
     * Set microphone amplitude
     *
     * @param visualizerAmp amp (clamped between 0f and 1f)
     */
    var visualizerAmp = 0f
        set(visualizerAmp) {
            var visualizerAmp = visualizerAmp
            // Clamp to the 0..1 range, so 1.4 becomes 1f and -0.2 becomes 0f.
            visualizerAmp = if (visualizerAmp > 1f) 1f else visualizerAmp
            visualizerAmp = if (visualizerAmp < 0f) 0f else visualizerAmp
            field = visualizerAmp

            // The new animation starts from animationProgress, not from 0, so a new amplitude can
            // interrupt a running pulse without the circle jumping back to its minimum size.
            animator.cancel()
            animator.setValues(
                PropertyValuesHolder.ofFloat(PROGRESS_TAG, animationProgress, visualizerAmp, 0f)
            )
            animator.start()
        }


    private val circlePaint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            isFakeBoldText = true
        }
    }

    /**
     * This is declared before the init block because the animationDuration setter, called from
     * init, writes to this animator.
     */
    private val animator = ValueAnimator().apply {
        interpolator = animationInterpolator
        addUpdateListener { animation: ValueAnimator ->
            animationProgress = animation.getAnimatedValue(PROGRESS_TAG) as Float
            invalidate()
        }
    }

    init {
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.AudioVisualizerView, defStyleAttr, defStyleRes
        )
        circleColor = typedArray.getColor(
            R.styleable.AudioVisualizerView_circleColor,
            Color.RED
        )
        minCircleSize = typedArray.getDimensionPixelSize(
            R.styleable.AudioVisualizerView_minCircleSize,
            0
        )

        animationDuration = typedArray.getInteger(
            R.styleable.AudioVisualizerView_animationDuration,
            DEFAULT_ANIMATION_DURATION
        )

        typedArray.recycle()

        if (isInEditMode) invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w
        viewHeight = h
        // The largest circle that fits the view, so a 300x200 view gives 100.
        maxRadius = min(w, h) / 2
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(
            viewWidth.toFloat() / 2,
            viewHeight.toFloat() / 2,
            calculateRadius(animationProgress), circlePaint
        )
    }

    override fun onDetachedFromWindow() {
        // This stops the update listener from invalidating the view after it has been detached.
        animator.cancel()

        super.onDetachedFromWindow()
    }

    /**
     * With minRadius 20, maxRadius 100 and amount 0.5, this gives 20 + 80 * 0.5 = 60f.
     */
    private fun calculateRadius(amount: Float) =
        minRadius + (maxRadius - minRadius) * amount


    companion object {
        private const val PROGRESS_TAG = "PROGRESS"

        private const val DEFAULT_ANIMATION_DURATION = 200

        private val DEFAULT_INTERPOLATOR = LinearInterpolator()
    }

}
