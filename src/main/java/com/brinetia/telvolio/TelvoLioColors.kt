/*
 * Holds a mutable, parcelable set of color ints for the UI, each defaulting to a TelvoLio
 * constant. Callers can replace a single color by naming its property as a string, which is
 * resolved by reflection.
 */
package com.brinetia.telvolio

import android.os.Parcelable
import androidx.annotation.ColorInt
import kotlinx.android.parcel.Parcelize

@Parcelize
data class TelvoLioColors(
    @ColorInt var background: Int = TelvoLio.BLINDING_WHITE,
    @ColorInt var divider: Int = TelvoLio.DIVIDER,

    @ColorInt var primaryText: Int = TelvoLio.BLACK_TEXT,
    @ColorInt var secondaryText: Int = TelvoLio.GREY_TEXT,
    @ColorInt var secondaryText2: Int = TelvoLio.GREYER_TEXT,

    @ColorInt var buttonBackground: Int = TelvoLio.BLUE,
    @ColorInt var buttonBackgroundClicked: Int = TelvoLio.SECONDARY_BLUE,
    @ColorInt var buttonText: Int = TelvoLio.BLINDING_WHITE,

    @ColorInt var topBarTabText: Int = TelvoLio.BLACK_TEXT,
    @ColorInt var topBarTabBackground: Int = TelvoLio.BLINDING_WHITE,

    @ColorInt var progressBarProgress: Int = TelvoLio.BLUE,
    @ColorInt var progressBarBackground: Int = TelvoLio.LIGHT_GREY,
    @ColorInt var progressBarText: Int = TelvoLio.BLACK_TEXT,

    @ColorInt var accent: Int = TelvoLio.BLUE,

    @ColorInt var buttonDisabled: Int = TelvoLio.DIVIDER,
    @ColorInt var buttonTextDisabled: Int = TelvoLio.GREY_TEXT
) : Parcelable {

    // Sets the color property whose field name equals colorKey.
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    internal fun setColor(colorKey: String, color: Int) {
        // colorKey must exactly match a backing field name, such as "accent", or
        // NoSuchFieldException is thrown. The int is written straight into that field.
        TelvoLioColors::class.java.getDeclaredField(colorKey).setInt(this, color)
    }
}
