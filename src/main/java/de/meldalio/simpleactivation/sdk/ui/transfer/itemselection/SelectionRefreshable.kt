/*
 * Lets a pager page redraw its selection when the host asks.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

interface SelectionRefreshable {
    fun refreshSelection()
}
