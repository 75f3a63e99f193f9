/*
 * Hosts the per-category vault screen, with all of its state held in Compose state inside the
 * composable. After every change it reloads the lists through `refreshData`. A non-empty selection
 * set switches the title, the navigation icon, back handling, the actions and card taps into
 * multi-select mode. Imports go from one of two system pickers into `runPhotoVideoImport`. Exports
 * go through a document-creation launcher that reads the item stored in `selectedItemForExport`.
 * Three dialogs (move, create album, delete album) are each shown by their own state value.
 */
package com.bramelor.dialervault.ui.vault

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultAlbum
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import com.bramelor.dialervault.ui.theme.DialerGreen
import kotlinx.coroutines.launch

/**
 * One category of the vault: its items newest first, import, export and delete, and for photos
 * and videos the albums with multi-select moves between them.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CategoryDetailScreen(
    category: MediaType,
    vaultRepository: VaultRepository,
    securityManager: VaultSecurityManager,
    onBack: () -> Unit,
    onViewItem: (VaultItem) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = vaultRepository
    // Only photos and videos have albums. Every other category loads its whole item list and never
    // shows the album row, the move action or the album dialogs.
    val hasAlbumSupport = category == MediaType.PHOTO || category == MediaType.VIDEO
    val themeColor = DialerGreen

    // Held with `remember`, so these lists start empty whenever the screen enters composition,
    // until the effect below fills them.
    val itemsList = remember { mutableStateOf<List<VaultItem>>(emptyList()) }
    val albumsList = remember { mutableStateOf<List<VaultAlbum>>(emptyList()) }
    // Null stands for the default album. Unlike the other state here it is saveable, so the chosen
    // album survives recreation such as a rotation.
    val activeAlbumFilter = rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the ids of the selected items. An empty set means normal mode, so removing the last id
    // ends multi-select on its own.
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedItemForExport = remember { mutableStateOf<VaultItem?>(null) }
    val showMoveToAlbumDialog = remember { mutableStateOf(false) }
    val showCreateAlbumDialog = remember { mutableStateOf(false) }
    val albumToDelete = remember { mutableStateOf<VaultAlbum?>(null) }
    // `isImporting`, `importProgress`, `importTotal` and `currentImportName` are handed to
    // `runPhotoVideoImport`. Here they drive the progress row and hide the import button.
    val isImporting = remember { mutableStateOf(false) }
    val importProgress = remember { mutableIntStateOf(0) }
    val importTotal = remember { mutableIntStateOf(0) }
    val currentImportName = remember { mutableStateOf("") }
    // Recomputed on every recomposition. A long press turns `{}` into `{id}`, which makes this
    // true. Tapping that item again empties the set, so the next tap opens the viewer.
    val isMultiSelectMode = selectedIds.value.isNotEmpty()

    // `refreshData` launches its own coroutine. Callers that run inside `scope.launch` therefore
    // continue, for example to show a toast, without waiting for the reload.
    val refresh = {
        refreshData(scope, securityManager, repository, category, hasAlbumSupport, itemsList, albumsList, activeAlbumFilter)
    }
    // Keyed on the category: switching categories reloads the lists, while recomposing the same
    // category does not.
    LaunchedEffect(category) { refresh() }
    // Enabled only during selection. Back then clears the selection instead of leaving the screen;
    // with an empty set, normal back handling applies.
    BackHandler(enabled = isMultiSelectMode) { selectedIds.value = emptySet() }

    val deleteRequestLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { }
    // Both pickers share this callback. Cancelling a picker yields an empty list, which starts
    // nothing.
    val onPicked: (List<Uri>) -> Unit = { uris ->
        if (uris.isNotEmpty()) scope.launch {
            runPhotoVideoImport(
                uris, repository, category, context, isImporting, importProgress, importTotal, currentImportName,
                activeAlbumFilter, securityManager, deleteRequestLauncher, scope, hasAlbumSupport, itemsList, albumsList
            )
        }
    }
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(), onPicked)
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), onPicked)
    // The destination document takes the mime type of the item being exported.
    val exportLauncher = rememberLauncherForActivityResult(
        object : ActivityResultContracts.CreateDocument("*/*") {
            override fun createIntent(context: Context, input: String): Intent =
                super.createIntent(context, input).setType(selectedItemForExport.value?.mimeType?.ifEmpty { null } ?: "*/*")
        }
    ) { uri ->
        val item = selectedItemForExport.value
        // A null uri means the save dialog was cancelled, so nothing is written. The Boolean
        // returned by `exportItem` picks which toast is shown.
        if (uri != null && item != null) scope.launch {
            val exported = repository.exportItem(item, uri)
            Toast.makeText(context, if (exported) "Exported ${item.fileName}" else "Export failed", Toast.LENGTH_SHORT).show()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isMultiSelectMode) "${selectedIds.value.size} selected" else category.displayName) },
                navigationIcon = {
                    if (isMultiSelectMode) {
                        // Close clears the selection, the same as back does in this mode.
                        IconButton(onClick = { selectedIds.value = emptySet() }) {
                            Icon(Icons.Filled.Close, contentDescription = "Cancel selection")
                        }
                    } else {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                actions = {
                    if (isMultiSelectMode) {
                        // Moving is offered only in album categories, while the delete action is
                        // offered in every category.
                        if (hasAlbumSupport) {
                            IconButton(onClick = { showMoveToAlbumDialog.value = true }) {
                                Icon(Icons.AutoMirrored.Filled.DriveFileMove, contentDescription = "Move to album")
                            }
                        }
                        // The selection is resolved against the current list at tap time, so any
                        // id not in `itemsList` is dropped; with three items found, the toast
                        // reads "Moved 3 items". The set is cleared only after the batch call
                        // returns, which ends multi-select.
                        IconButton(onClick = {
                            val selected = itemsList.value.filter { it.id in selectedIds.value }
                            scope.launch {
                                repository.batchMoveToTrash(selected)
                                selectedIds.value = emptySet()
                                refresh()
                                Toast.makeText(context, "Moved ${selected.size} items to Recycle Bin", Toast.LENGTH_SHORT).show()
                            }
                        }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Delete selected")
                        }
                    }
                }
            )
        },
        floatingActionButton = {
            if (!isImporting.value && !isMultiSelectMode) {
                // Shown only when no import and no selection is active, so this button cannot
                // start a second import over a running one.
                FloatingActionButton(onClick = {
                    // The picker is an external activity, so leaving for it must not lock the vault.
                    securityManager.isLaunchingExternalIntent = true
                    if (hasAlbumSupport) {
                        // PHOTO asks for images only and VIDEO for videos only. Album support is
                        // true for just these two categories, so no other case reaches this
                        // branch.
                        val type = if (category == MediaType.PHOTO) ActivityResultContracts.PickVisualMedia.ImageOnly
                        else ActivityResultContracts.PickVisualMedia.VideoOnly
                        mediaPicker.launch(PickVisualMediaRequest(type))
                    } else {
                        // The other categories accept documents of any mime type.
                        documentPicker.launch(arrayOf("*/*"))
                    }
                }) {
                    Icon(Icons.Filled.Add, contentDescription = "Import")
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (hasAlbumSupport) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Album names are the item keys, so they must be distinct within `albumsList`.
                    items(albumsList.value, key = { it.name }) { album ->
                        val isDefault = album.name == VaultRepository.DEFAULT_ALBUM_NAME
                        // A null filter highlights the default album's chip, because `null ?:
                        // DEFAULT_ALBUM_NAME` equals its name. Tapping the default chip stores
                        // null rather than the name, which keeps one encoding for that album.
                        FilterChip(
                            selected = (activeAlbumFilter.value ?: VaultRepository.DEFAULT_ALBUM_NAME) == album.name,
                            onClick = {
                                activeAlbumFilter.value = if (isDefault) null else album.name
                                refresh()
                            },
                            label = { Text("${album.name} (${album.itemCount})") },
                            trailingIcon = if (isDefault) null else {
                                {
                                    // Only non-default albums get this icon. Tapping it opens the
                                    // delete confirmation by setting `albumToDelete`; it does not
                                    // delete anything itself.
                                    Icon(
                                        Icons.Filled.Close,
                                        contentDescription = "Delete album ${album.name}",
                                        modifier = Modifier.size(18.dp).clickable { albumToDelete.value = album }
                                    )
                                }
                            }
                        )
                    }
                    // Placed after the album items, so "New Album" always ends the row.
                    item {
                        AssistChip(
                            onClick = { showCreateAlbumDialog.value = true },
                            label = { Text("New Album") },
                            leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp)) }
                        )
                    }
                }
            }

            if (isImporting.value) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(
                        text = "Importing ${importProgress.intValue} / ${importTotal.intValue}: ${currentImportName.value}",
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1
                    )
                    // Guarded against a zero total, which would otherwise divide 0 by 0. At 3 of
                    // 12 the bar shows 0.25.
                    LinearProgressIndicator(
                        progress = { if (importTotal.intValue > 0) importProgress.intValue.toFloat() / importTotal.intValue else 0f },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        color = themeColor
                    )
                }
            }

            // This message also shows during a decoy session, because `refreshData` empties both
            // lists there.
            if (itemsList.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "No items yet",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Item ids key the rows, so each id must be unique within `itemsList`.
                    items(itemsList.value, key = { it.id }) { item ->
                        val isSelected = item.id in selectedIds.value
                        // Outside selection a tap opens the item, and inside selection it toggles
                        // the item's id. A long press only ever adds the id, which from normal
                        // mode starts a selection.
                        Card(
                            modifier = Modifier.fillMaxWidth().combinedClickable(
                                onClick = {
                                    if (!isMultiSelectMode) onViewItem(item)
                                    else selectedIds.value = if (isSelected) selectedIds.value - item.id else selectedIds.value + item.id
                                },
                                onLongClick = { selectedIds.value = selectedIds.value + item.id }
                            ),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                        ) {
                            CategoryItemContent(
                                isMultiSelectMode, isSelected, themeColor, category, item, securityManager, exportLauncher,
                                scope, repository, hasAlbumSupport, context, selectedItemForExport, itemsList, albumsList, activeAlbumFilter
                            )
                        }
                    }
                }
            }
        }
    }

    // Lists the entry built by `CategoryDetailItemContent` first, then one card for each album
    // other than the default. There is no confirm button, since tapping a card is the choice.
    if (showMoveToAlbumDialog.value) {
        AlertDialog(
            onDismissRequest = { showMoveToAlbumDialog.value = false },
            title = { Text("Move to album") },
            text = {
                LazyColumn {
                    item {
                        with(
                            CategoryDetailItemContent(
                                scope, repository, securityManager, category, hasAlbumSupport, context, itemsList, selectedIds,
                                showMoveToAlbumDialog, albumsList, activeAlbumFilter, themeColor.toArgb().toLong()
                            )
                        ) { invoke() }
                    }
                    items(albumsList.value.filter { it.name != VaultRepository.DEFAULT_ALBUM_NAME }, key = { it.name }) { album ->
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(
                                onClick = CategoryMoveToAlbumClick(
                                    scope, itemsList, selectedIds, repository, album, context, showMoveToAlbumDialog,
                                    securityManager, category, hasAlbumSupport, albumsList, activeAlbumFilter
                                )
                            ),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Icon(Icons.Filled.Folder, contentDescription = null, tint = themeColor)
                                Text(album.name, style = MaterialTheme.typography.bodyLarge)
                            }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showMoveToAlbumDialog.value = false }) { Text("Cancel") } }
        )
    }

    // The name and error states are remembered inside this branch. Closing the dialog drops them,
    // so the next time it opens it starts blank.
    if (showCreateAlbumDialog.value) {
        val albumName = remember { mutableStateOf("") }
        val albumError = remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { showCreateAlbumDialog.value = false },
            title = { Text("New Album") },
            text = {
                OutlinedTextField(
                    value = albumName.value,
                    onValueChange = { albumName.value = it; albumError.value = null },
                    label = { Text("Album name") },
                    singleLine = true,
                    isError = albumError.value != null,
                    supportingText = { albumError.value?.let { Text(it) } }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val name = albumName.value.trim()
                    when {
                        // The name is trimmed first, so `"  Trips "` is saved as `"Trips"` and
                        // input made only of spaces is rejected here.
                        name.isBlank() -> albumError.value = "Album name cannot be empty"
                        // Refuses both the repository's default album name and the literal
                        // "Default".
                        name == VaultRepository.DEFAULT_ALBUM_NAME || name == "Default" -> albumError.value = "\"$name\" is a reserved name"
                        else -> scope.launch {
                            // The dialog closes only after `createAlbum` returns. The reload that
                            // follows brings the new chip into the row.
                            repository.createAlbum(name, category)
                            showCreateAlbumDialog.value = false
                            refresh()
                        }
                    }
                }) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showCreateAlbumDialog.value = false }) { Text("Cancel") } }
        )
    }

    // The dialog stays visible while an album is pending deletion; setting `albumToDelete` back to
    // null closes it.
    albumToDelete.value?.let { album ->
        // Keeping the items moves them to the default album; otherwise they go to the recycle bin.
        val deleteAlbum = { deleteItems: Boolean ->
            scope.launch {
                repository.deleteAlbum(album.name, category, deleteItems)
                // Reset before the refresh, because `refreshData` reads the filter and would
                // otherwise query the removed album.
                if (activeAlbumFilter.value == album.name) activeAlbumFilter.value = null
                albumToDelete.value = null
                refresh()
            }
        }
        AlertDialog(
            onDismissRequest = { albumToDelete.value = null },
            title = { Text("Delete album \"${album.name}\"?") },
            text = { Text("Keep its ${album.itemCount} items in Default Album, or move them to the Recycle Bin?") },
            confirmButton = {
                Row {
                    TextButton(onClick = { deleteAlbum(false) }) { Text("Keep items") }
                    TextButton(onClick = { deleteAlbum(true) }) { Text("Trash items") }
                }
            },
            dismissButton = { TextButton(onClick = { albumToDelete.value = null }) { Text("Cancel") } }
        )
    }
}
