/*
 * Draws a circular progress ring: a full track circle in strokeColor and an arc in progressColor
 * covering progress times sweepAngle from startAngle, plus an optional filled background disc and
 * centred text. Callers set the start and final percentages, each clamped to 0..1; each setter
 * also sets progress and reprograms the ValueAnimator's value range. Nothing here starts the
 * animator or reads its values. Geometry is laid out for a circle of the given radius at the
 * origin and multiplied by scale through ScaledCanvas at draw time.
 */
package app.image2

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.brinetia.telvolio.TelvoLio

class CircularProgressDrawable(
    context: Context,
    private var progressColor: Int,
    private var radius: Float,
    private var strokeWidth: Float,
    private var strokeColor: Int

): Drawable() {
    /**
     * The scale factor to apply to all elements within the drawable.
     */
    var scale: Float = 1f

    private val paint = Paint()
    var backgroundColor: Int = TelvoLio.colors.background
    internal var startPercentage = 0f
    internal var finalPercentage = 0f
    internal var progress = 0f
    var drawBackground = false

    var showText = false
    var text: String? = null
    var textSize = 0.0f
    var textColor = 0
    var textAlpha: Int = 0

    private var canvasWrapper: ScaledCanvas? = null
    /**
     * Built in init from the two percentages, which are both still 0 at that point, and kept in
     * step with them by updateAnimator.
     */
    internal var animator: ValueAnimator
    internal var startAngle: Float = -90.0f
    internal var sweepAngle: Float = 360.0f

    init {
        animator = ValueAnimator.ofFloat(startPercentage, finalPercentage).apply {
            duration = 1000
            repeatCount = 0
        }
    }

    /**
     * Returns this so calls can be chained. A value of 1.4 is stored as 1, and progress jumps
     * straight to the clamped value.
     */
    fun setFinalPercentage(value: Float): CircularProgressDrawable {
        finalPercentage = value
        if (finalPercentage < 0) finalPercentage = 0f
        if (finalPercentage > 1) finalPercentage = 1f
        progress = finalPercentage

        updateAnimator()
        return this
    }

    fun setStartPercentage(value: Float) {
        startPercentage = value
        if (startPercentage < 0) startPercentage = 0f
        if (startPercentage > 1) startPercentage = 1f
        progress = startPercentage
        updateAnimator()
    }

    override fun draw(canvas: Canvas) {
        // The shared paint is reconfigured on every draw, so the stroke width, style and colour
        // left by a previous call do not carry over.
        paint.isAntiAlias = true
        paint.strokeWidth = strokeWidth

        val scaledCanvas = ScaledCanvas(canvas, scale)
        canvasWrapper = scaledCanvas

        if (drawBackground) {
            paint.style = Paint.Style.FILL
            paint.color = backgroundColor
            // Scale the stroke width along with the circle, then restore it.
            paint.strokeWidth *= scaledCanvas.scale
            scaledCanvas.canvas.drawCircle(
                radius * scaledCanvas.scale,
                radius * scaledCanvas.scale,
                radius * scaledCanvas.scale,
                paint
            )
            paint.strokeWidth /= scaledCanvas.scale
        }

        paint.style = Paint.Style.STROKE
        paint.color = strokeColor
        // Unscaled bounds of the ring; drawScaledArc multiplies them by scale for the draw and
        // then restores them.
        val rect = RectF(0f, 0f, radius * 2, radius * 2)

        scaledCanvas.drawScaledArc(rect, 0.0f, 360f, false, paint)

        paint.color = progressColor
        // With startAngle -90 the arc begins at the top and runs clockwise, so progress 0.25
        // sweeps 90 degrees to the right-hand side.
        scaledCanvas.drawScaledArc(rect, startAngle, sweepAngle * progress, false, paint)

        if (showText) {
            val textPaint = Paint()
            textPaint.isAntiAlias = true
            textPaint.color = textColor
            textPaint.textSize = textSize
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.alpha = textAlpha
            // ascent is negative, so subtracting half of (descent + ascent) moves the baseline
            // down to centre the glyphs. textSize / 20 adds a further 5%, 2 px at size 40. The
            // centre is the scaled circle's.
            val yPos = (radius * scaledCanvas.scale - ((textPaint.descent() + textPaint.ascent()) / 2f)) + (textSize / 20)

            // text must be non-null whenever showText is true, since the !! throws otherwise.
            // textSize is used as given and is not multiplied by scale.
            scaledCanvas.canvas.drawText(text!!, radius * scaledCanvas.scale, yPos, textPaint)
        }
    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    fun updateAnimator() {
        animator.setFloatValues(startPercentage, finalPercentage)
    }

    @Deprecated("Deprecated in Java", ReplaceWith("PixelFormat.OPAQUE"))
    override fun getOpacity(): Int {
        return PixelFormat.OPAQUE
    }
}
