/*
 * Declares a callback for a position's selection change.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.adapter

interface SelectionListener {
    fun onSelectionChanged(position: Int, isSelected: Boolean)
}
