/*
 * Reports a changed album check state and its row position to the fragment that implements it.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.album.selection

import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection

interface AlbumSelectionListener {
    fun onAlbumChecked(album: GroupSelection,
            isChecked: Boolean,
            position: Int)
}
