/*
 * Placeholder entry, type 3, carrying no data.
 */
package app.gxp.history.adapter

internal class GxpHistoryPlaceholderEntry :
    GxpHistoryBaseEntry(type = 3)
