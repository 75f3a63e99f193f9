package com.bramelor.dialervault.ui.vault

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultAlbum
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads the items of the album in view (the whole category where albums are not supported),
 * newest first, and the category's albums. A decoy session shows no real items.
 */
internal fun refreshData(
    scope: CoroutineScope,
    securityManager: VaultSecurityManager?,
    repository: VaultRepository,
    mediaType: MediaType,
    hasAlbumSupport: Boolean,
    itemsList: MutableState<List<VaultItem>>,
    albumsList: MutableState<List<VaultAlbum>>,
    activeAlbumFilter: MutableState<String?>
) {
    scope.launch {
        if (securityManager?.isDecoySession == true) {
            itemsList.value = emptyList()
            albumsList.value = emptyList()
            return@launch
        }
        val items = if (hasAlbumSupport) repository.getItemsByAlbum(mediaType, activeAlbumFilter.value)
        else repository.getItemsByCategory(mediaType)
        itemsList.value = items.sortedByDescending { it.importedAt }
        albumsList.value = if (hasAlbumSupport) repository.getAlbums(mediaType) else emptyList()
    }
}

/**
 * Click for the download button: remembers the item, then asks for a destination document; the
 * launcher's result writes the decrypted file there.
 */
internal fun exportItemAction(
    item: VaultItem,
    securityManager: VaultSecurityManager,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    selectedItemForExport: MutableState<VaultItem?>
): () -> Unit = {
    selectedItemForExport.value = item
    securityManager.isLaunchingExternalIntent = true
    exportLauncher.launch(item.fileName)
}

/**
 * Click for the delete button: moves the item to the recycle bin and reloads the list.
 */
internal fun itemMenuAction(
    scope: CoroutineScope,
    repository: VaultRepository,
    item: VaultItem,
    context: Context,
    securityManager: VaultSecurityManager,
    mediaType: MediaType,
    hasAlbumSupport: Boolean,
    itemsList: MutableState<List<VaultItem>>,
    albumsList: MutableState<List<VaultAlbum>>,
    activeAlbumFilter: MutableState<String?>
): () -> Unit = {
    scope.launch {
        repository.moveToTrash(item)
        refreshData(scope, securityManager, repository, mediaType, hasAlbumSupport, itemsList, albumsList, activeAlbumFilter)
        Toast.makeText(context, "Moved to Recycle Bin", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Moves the selected items to the default album, closes the dialog and clears the selection.
 */
internal suspend fun CategoryDetailMoveSelected(
    repository: VaultRepository,
    selectedItems: List<VaultItem>,
    context: Context,
    showMoveToAlbumDialog: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    securityManager: VaultSecurityManager,
    mediaType: MediaType,
    hasAlbumSupport: Boolean,
    itemsList: MutableState<List<VaultItem>>,
    albumsList: MutableState<List<VaultAlbum>>,
    activeAlbumFilter: MutableState<String?>
) {
    repository.moveToAlbum(selectedItems, null)
    showMoveToAlbumDialog.value = false
    selectedIds.value = emptySet()
    refreshData(scope, securityManager, repository, mediaType, hasAlbumSupport, itemsList, albumsList, activeAlbumFilter)
    Toast.makeText(context, "Moved to \"Default Album\"", Toast.LENGTH_SHORT).show()
}
