/*
 * Draws a bitmap clipped to a rounded rectangle by filling drawBounds with an anti-aliased paint
 * whose shader samples the bitmap. The corner radius is given in dp and converted to whole pixels
 * once, at construction. Alpha and color filter changes go straight to the shared paint, so they
 * affect the next draw.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

class RoundedBitmapDrawable(context: Context, bitmap: Bitmap, corner: Float) : Drawable(){
    /**
     * The dp value is scaled by screen density and truncated to whole pixels, e.g. 6 at density
     * 2.75 gives 16.5, stored as 16.0.
     */
    val cornerRadius = (corner * context.resources.displayMetrics.density).toInt().toFloat()
    /**
     * REPEAT tiles the bitmap when the drawn rectangle is larger than the bitmap itself.
     */
    val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    var drawBounds = RectF(0.0f, 0.0f, 0.0f, 0.0f)
    var lastWidth = 0
    var lastHeight = 0
    val bitmapWidth = bitmap.width
    val bitmapHeight = bitmap.height

    private val paint = Paint().apply {
        isAntiAlias = true
        // The qualified this is needed because inside apply a bare shader would name the Paint's
        // own property, not the drawable's field.
        shader = this@RoundedBitmapDrawable.shader
    }
    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(drawBounds, cornerRadius, cornerRadius, paint)
    }

    override fun setAlpha(i: Int) {
        paint.alpha = i
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        // Translucent because the area outside the rounded corners is left transparent.
        return PixelFormat.TRANSLUCENT
    }
}
