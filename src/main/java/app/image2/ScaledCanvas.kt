/*
 * Wraps a Canvas with a scale factor that is applied to arc bounds and stroke width.
 */
package app.image2

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class ScaledCanvas(
    val canvas: Canvas,
    var scale: Float
) {
    fun drawScaledArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
        // Both oval and paint are changed in place and divided back afterwards. For example, scale
        // 2 turns a 40 px rect into 80 px and stroke 4 into 8. Scale must be non-zero, because the
        // restore divides by it.
        paint.strokeWidth *= scale
        scaleRect(oval, scale)
        canvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint)
        scaleRect(oval, 1f / scale)
        paint.strokeWidth /= scale
    }

    fun scaleRect(rect: RectF, factor: Float) {
        rect.top *= factor
        rect.bottom *= factor
        rect.left *= factor
        rect.right *= factor
    }
}
