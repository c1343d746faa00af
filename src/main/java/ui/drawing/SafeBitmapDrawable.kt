/*
 * Wraps BitmapDrawable so that a RuntimeException raised during a draw pass is printed to standard
 * output rather than escaping draw.
 */
package ui.drawing

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable

internal class SafeBitmapDrawable(res: Resources, bm: Bitmap) : BitmapDrawable(res, bm) {
	// Prints and ignores runtime exceptions thrown while drawing
	override fun draw(canvas: Canvas) {
		try {
			super.draw(canvas)
		} catch (e: RuntimeException) {
			println(e.toString())
		}
	}
}
