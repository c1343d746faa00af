package ui.drawing

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import java.lang.ref.WeakReference

/**
 * ImageSpan that keeps its drawable in a weak reference between draws
 */
internal class WeakDrawableSpan(drawable: Drawable) : ImageSpan(drawable) {
  private var drawableRef: WeakReference<Drawable?>? = null

  override fun draw(
    canvas: Canvas, text: CharSequence, start: Int, end: Int,
    x: Float, top: Int, y: Int, bottom: Int, paint: Paint
  ) {
    // Uses the span's own drawable when the weak one was collected or never set.
    val b = drawableRef?.get() ?: drawable

    drawableRef = WeakReference(b)

    canvas.save()
    // With top 0, bottom 40 and drawable bounds bottom 20, the drawable is drawn 10 pixels down.
    val transY = top + (bottom - top - b.bounds.bottom) / 2 // center vertically between top and bottom
    canvas.translate(x, transY.toFloat())
    b.draw(canvas)
    canvas.restore()
  }
}
