/*
 * Abstract holder that binds a MixlistGameItem and keeps the base impression behaviour unchanged.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.view.View
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistGameItem

abstract class MixlistGameHolder(private val parent: View) : MixlistHolder<MixlistGameItem>(parent)
