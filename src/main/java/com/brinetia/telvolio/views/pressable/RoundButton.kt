/*
 * Styles a ShrinkableButton as a rounded, centered text button. Every constructor calls
 * applyStyle, which reads the button text and the shadow color from the TelvoLioRoundButton
 * attributes. It then takes the tints and the text color from TelvoLio.colors and assigns a
 * rounded drawable to each of the normal, clicked and disabled states. The size, text size,
 * padding and spinner color come from dimension and color resources.
 */
package com.brinetia.telvolio.views.pressable

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.core.content.ContextCompat
import app.util.createDrawable
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R

open class RoundButton : ShrinkableButton {

  /**
   * With no attributes, applyStyle receives null attrs, so the text falls back to an empty string
   * and the shadow to the transparent-black color.
   */
  constructor(context: Context) : super(context) {
    applyStyle(context = context)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    applyStyle(context, attrs)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context,
    attrs,
    defStyle
  ) {
    applyStyle(context, attrs)
  }

  private fun applyStyle(context: Context, attrs: AttributeSet? = null) {
    val text: String
    val shadowColor: Int
    context
      .theme
      .obtainStyledAttributes(attrs, R.styleable.TelvoLioRoundButton, 0, 0)
      .apply {
        try {
          text = getString(R.styleable.TelvoLioRoundButton_telvolioButtonText) ?: ""
          shadowColor = getColor(
            R.styleable.TelvoLioRoundButton_telvolioShadowColor,
            ContextCompat.getColor(context, R.color.telvolio_transparentBlack_00pc)
          )
        } finally {
          recycle()
        }
      }
    TelvoLio.colors.also {
      normalTint = it.buttonBackground
      // Each state gets its own drawable, built from the same resource, rather than one shared
      // instance. The normal drawable also becomes the current background.
      val drawable =
        createDrawable(context = context, layoutResId = R.drawable.telvolio_rounded_button)
      normalBackground = drawable
      background = drawable
      onClickTint = it.buttonBackgroundClicked
      onClickBackground =
        createDrawable(context = context, layoutResId = R.drawable.telvolio_rounded_button)
      disabledTint = it.buttonDisabled
      disabledBackground =
        createDrawable(context = context, layoutResId = R.drawable.telvolio_rounded_button)
      mainString = text
      setTextColor(it.buttonText)
      // COMPLEX_UNIT_PX is used because getDimension already returns pixels.
      setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        resources.getDimension(R.dimen.telvolio_text_size_button)
      )
      gravity = Gravity.CENTER

      minWidth = resources.getDimensionPixelSize(R.dimen.telvolio_round_button_min_width)
      // setHeight fixes the view at exactly this pixel height, while minWidth only sets a lower
      // bound, so longer text can make the button wider.
      height = resources.getDimensionPixelSize(R.dimen.telvolio_round_button_height)
      // The outline shadow color setters exist only from API 28, so older devices keep their
      // default shadow colors.
      if (Build.VERSION.SDK_INT >= 28) {
        outlineAmbientShadowColor = shadowColor
        outlineSpotShadowColor = shadowColor
      }
      setSpinnerColor(it.buttonText)
      // The same pixel value pads the start and the end, and the top and bottom padding are set to
      // zero.
      resources.getDimensionPixelSize(R.dimen.telvolio_round_button_horizontal_padding).also {
        setPadding(it, 0, it, 0)
      }
    }
  }
}
