/*
 * Callback receiving a group position and its new checkbox state.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.adapter

internal interface SelectionListener2 {
    fun onSelectionChanged(position: Int, isSelected: Boolean)
}
