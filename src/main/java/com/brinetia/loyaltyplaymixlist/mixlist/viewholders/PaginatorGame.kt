/*
 * A Game subtype whose isImpressionable property always reads true.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import com.brinetia.loyaltyplaymixlist.data.Game

class PaginatorGame : Game() {
  val isImpressionable: Boolean
    get() = true
}
