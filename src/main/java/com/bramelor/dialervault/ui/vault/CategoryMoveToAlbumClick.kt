/*
 * Click handler that moves the currently selected vault items into one album, then closes the
 * dialog, clears the selection, reloads data through refreshData and shows a toast. As a () ->
 * Unit, an instance can be passed wherever a plain callback is expected. All of the work runs in a
 * coroutine on the supplied scope.
 */
package com.bramelor.dialervault.ui.vault

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultAlbum
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CategoryMoveToAlbumClick(
    private val scope: CoroutineScope,
    private val itemsList: MutableState<List<VaultItem>>,
    private val selectedIds: MutableState<Set<String>>,
    private val repository: VaultRepository,
    private val album: VaultAlbum,
    private val context: Context,
    private val showMoveToAlbumDialog: MutableState<Boolean>,
    private val securityManager: VaultSecurityManager,
    private val mediaType: MediaType,
    private val hasAlbumSupport: Boolean,
    private val albumsList: MutableState<List<VaultAlbum>>,
    private val activeAlbumFilter: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The selection is read at click time, so later changes to the selection do not alter
        // which items are moved.
        val currentItems = itemsList.value.filter { selectedIds.value.contains(it.id) }
        scope.launch {
            // The target album is identified by its name.
            repository.moveToAlbum(currentItems, album.name)
            // These steps run only after moveToAlbum returns. If it throws, the coroutine ends,
            // and the dialog and the selection stay as they were.
            showMoveToAlbumDialog.value = false
            selectedIds.value = emptySet()
            refreshData(
                scope = scope,
                securityManager = securityManager,
                repository = repository,
                mediaType = mediaType,
                hasAlbumSupport = hasAlbumSupport,
                itemsList = itemsList,
                albumsList = albumsList,
                activeAlbumFilter = activeAlbumFilter
            )
            Toast.makeText(context, "Moved to \"${album.name}\"", Toast.LENGTH_SHORT).show()
        }
    }
}
