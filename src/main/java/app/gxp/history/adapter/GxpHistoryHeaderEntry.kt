/*
 * Header entry, type 1, carrying the Game the header shows.
 */
package app.gxp.history.adapter

import com.brinetia.loyaltyplaymixlist.data.Game

internal class GxpHistoryHeaderEntry(val game: Game) :
    GxpHistoryBaseEntry(type = 1)
