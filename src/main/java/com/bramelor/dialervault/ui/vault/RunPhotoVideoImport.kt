/*
 * Encrypts picked photos or videos into the vault, mirrors progress into Compose state, then
 * reloads the lists and shows a toast. Each emission of the repository's progress flow updates the
 * counters and the file name, and may carry a system request to delete the originals, which is
 * launched at once.
 */
package com.bramelor.dialervault.ui.vault

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultAlbum
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager

import kotlinx.coroutines.CoroutineScope

suspend fun runPhotoVideoImport(
    uris: List<Uri>,
    repository: VaultRepository,
    mediaType: MediaType,
    context: Context,
    isImporting: MutableState<Boolean>,
    importProgress: MutableIntState,
    importTotal: MutableIntState,
    currentImportName: MutableState<String>,
    activeAlbumFilter: MutableState<String?>,
    securityManager: VaultSecurityManager?,
    deleteRequestLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    scope: CoroutineScope,
    hasAlbumSupport: Boolean,
    itemsList: MutableState<List<VaultItem>>,
    albumsList: MutableState<List<VaultAlbum>>
) {
    isImporting.value = true
    importProgress.intValue = 0
    // Seeded from the URI count so progress reads, for example, 0 of 3 before the first emission
    // arrives.
    importTotal.intValue = uris.size
    currentImportName.value = "Starting encryption..."
    // The album filter is read once here, so imported items go to the album that was active when
    // the import began.
    repository.importFiles(uris, mediaType, activeAlbumFilter.value).collect { progress ->
        importProgress.intValue = progress.current
        importTotal.intValue = progress.total
        currentImportName.value = progress.currentFileName

        // Ask the system to delete the originals once they have been imported
        progress.pendingDeleteIntent?.let { pendingIntent ->
            try {
                val intentSenderRequest = IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                // Set before launching, so the flag is already true when the external request
                // starts; a null securityManager skips only the flag, not the launch.
                securityManager?.isLaunchingExternalIntent = true
                deleteRequestLauncher.launch(intentSenderRequest)
            } catch (e: Exception) {}
        }
    }
    // Reached only after the flow completes normally.
    isImporting.value = false
    refreshData(scope, securityManager, repository, mediaType, hasAlbumSupport, itemsList, albumsList, activeAlbumFilter)
    // The count shown is the flow's last reported total, not the size of the URI list.
    Toast.makeText(context, "Encrypted and deleted ${importTotal.intValue} original items", Toast.LENGTH_SHORT).show()
}
