package com.bramelor.dialervault.ui.vault

import android.widget.Toast

import com.bramelor.dialervault.data.model.VaultItem

suspend fun runPhotoVideoImport(
    uris: List<android.net.Uri>,
    repository: com.bramelor.dialervault.data.repository.VaultRepository,
    mediaType: com.bramelor.dialervault.data.model.MediaType,
    context: android.content.Context,
    isImporting: androidx.compose.runtime.MutableState<Boolean>,
    importProgress: androidx.compose.runtime.MutableIntState,
    importTotal: androidx.compose.runtime.MutableIntState,
    currentImportName: androidx.compose.runtime.MutableState<String>,
    activeAlbumFilter: androidx.compose.runtime.MutableState<String?>,
    securityManager: com.bramelor.dialervault.data.security.VaultSecurityManager?,
    deleteRequestLauncher: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.IntentSenderRequest, androidx.activity.result.ActivityResult>,
    scope: kotlinx.coroutines.CoroutineScope,
    hasAlbumSupport: Boolean,
    itemsList: androidx.compose.runtime.MutableState<List<VaultItem>>,
    albumsList: androidx.compose.runtime.MutableState<List<com.bramelor.dialervault.data.model.VaultAlbum>>
) {
    isImporting.value = true
    importProgress.intValue = 0
    // Seeded from uris.size so the bar has a total before the first emission; progress.total then
    // replaces it.
    importTotal.intValue = uris.size
    currentImportName.value = "Starting encryption..."
    // The album filter is read once here. collect suspends until the import flow completes, and
    // each emission updates the progress state.
    repository.importFiles(uris, mediaType, activeAlbumFilter.value).collect { progress ->
        importProgress.intValue = progress.current
        importTotal.intValue = progress.total
        currentImportName.value = progress.currentFileName

        // Ask the system to delete the originals once they have been imported
        progress.pendingDeleteIntent?.let { pendingIntent ->
            try {
                val intentSenderRequest = androidx.activity.result.IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                // The flag is set before the launch, so it is already true when the system delete
                // dialog takes the foreground.
                securityManager?.isLaunchingExternalIntent = true
                deleteRequestLauncher.launch(intentSenderRequest)
            } catch (e: Exception) {}
        }
    }
    isImporting.value = false
    refreshData(scope, securityManager, repository, mediaType, hasAlbumSupport, itemsList, albumsList, activeAlbumFilter)
    // The count is the last emitted total, not uris.size.
    Toast.makeText(context, "Encrypted and deleted ${importTotal.intValue} original items", Toast.LENGTH_SHORT).show()
}
