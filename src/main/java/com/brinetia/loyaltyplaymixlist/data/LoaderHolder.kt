/*
 * Recycler view holder for a loading row that shows a spinning image. The constructor paints the
 * row background and replaces the spinner image when a drawable is given. startSpin then runs the
 * rotate animation at constant speed, and setSpinnerVisible shows or removes the spinner;
 * subclasses can override both.
 */
package com.brinetia.loyaltyplaymixlist.data

import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.telvolio.R

open class LoaderHolder(private val view: View, color: Int, loaderDrawable: Drawable?): RecyclerView.ViewHolder(view) {
    private val spinView: ImageView

    init {
        // The row layout must contain an ImageView with id load, or this assignment fails.
        spinView = view.findViewById(R.id.load)

        view.setBackgroundColor(color)

        loaderDrawable?.let {
            spinView.setImageDrawable(loaderDrawable)
        }
    }

    open fun startSpin(){
        val anim = AnimationUtils.loadAnimation(view.context, R.anim.loyaltyplaymixlist_rotate)
        anim.interpolator = LinearInterpolator()

        spinView.startAnimation(anim)
    }

    open fun setSpinnerVisible(on: Boolean) {
        if(on) {
            spinView.visibility = View.VISIBLE
        } else {
            // GONE also frees the spinner's layout space, unlike INVISIBLE.
            spinView.visibility = View.GONE
        }
    }
}
