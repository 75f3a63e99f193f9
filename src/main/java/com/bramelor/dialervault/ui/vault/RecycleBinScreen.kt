/*
 * Lists trashed vault items and offers restore, shred after a confirm dialog, and emptying the
 * whole bin. The list lives in one state that is loaded once on entry and reloaded from the
 * repository after each shred or empty, and it is passed to every card along with itemToShred. A
 * non-null itemToShred opens the shred dialog, and either button resets it to null before any work
 * starts. In a decoy session the repository is not read on entry and the bin shows empty.
 */
package com.bramelor.dialervault.ui.vault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import kotlinx.coroutines.launch

/**
 * Trashed items with restore and shred on each card, and Empty Trash for all. The decoy vault
 * shows an empty bin.
 */
@Composable
fun RecycleBinScreen(
    vaultRepository: VaultRepository,
    securityManager: VaultSecurityManager,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val trashedList = remember { mutableStateOf<List<VaultItem>>(emptyList()) }
    val itemToShred = remember { mutableStateOf<VaultItem?>(null) }
    val showEmptyConfirm = remember { mutableStateOf(false) }

    // Runs once each time the screen enters composition. The decoy check comes first, so a decoy
    // session never reads the trash.
    LaunchedEffect(Unit) {
        trashedList.value = if (securityManager.isDecoySession) emptyList() else vaultRepository.getTrashedItems()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Recycle Bin") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (trashedList.value.isNotEmpty()) {
                        // Only offered while the list has items.
                        TextButton(onClick = { showEmptyConfirm.value = true }) {
                            Text("Empty Trash", color = Color.Red.copy(alpha = 0.85f))
                        }
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // RecycleBinCountText returns a composable lambda that the trailing () calls. The
            // count row comes first, even when the bin is empty.
            item { RecycleBinCountText(trashedList.value.size)() }
            if (trashedList.value.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) {
                        Text(
                            "Recycle bin is empty",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // Keyed by id, so each card keeps its identity when the list is reloaded after a
            // shred.
            items(trashedList.value, key = { it.id }) { item ->
                Card(shape = RoundedCornerShape(18.dp)) {
                    RecycleBinItemCard(
                        item = item,
                        scope = scope,
                        repository = vaultRepository,
                        securityManager = securityManager,
                        context = context,
                        trashedList = trashedList,
                        itemToShred = itemToShred
                    )
                }
            }
        }
    }

    // The dialog item is held by the let parameter, so clearing itemToShred closes the dialog at
    // once while the coroutine still has the item.
    itemToShred.value?.let { item ->
        AlertDialog(
            onDismissRequest = { itemToShred.value = null },
            title = { Text("Shred file?") },
            text = { Text("\"${item.fileName}\" will be deleted for good.") },
            confirmButton = {
                TextButton(onClick = {
                    itemToShred.value = null
                    scope.launch {
                        // The list is reloaded from the repository instead of filtered in place,
                        // so it shows what the repository holds once the delete has returned.
                        vaultRepository.permanentlyDelete(item)
                        trashedList.value = vaultRepository.getTrashedItems()
                    }
                }) { Text("Delete Forever", color = Color.Red.copy(alpha = 0.85f)) }
            },
            dismissButton = {
                TextButton(onClick = { itemToShred.value = null }) { Text("Cancel") }
            }
        )
    }

    // The count in the message is read when the dialog is drawn: with four trashed items it says
    // "All 4 items".
    if (showEmptyConfirm.value) {
        AlertDialog(
            onDismissRequest = { showEmptyConfirm.value = false },
            title = { Text("Empty trash?") },
            text = { Text("All ${trashedList.value.size} items will be deleted for good.") },
            confirmButton = {
                TextButton(onClick = {
                    showEmptyConfirm.value = false
                    scope.launch {
                        // Awaited before the reload, so the reload sees the trash after emptying.
                        vaultRepository.emptyTrash()
                        trashedList.value = vaultRepository.getTrashedItems()
                    }
                }) { Text("Empty", color = Color.Red.copy(alpha = 0.85f)) }
            },
            dismissButton = {
                TextButton(onClick = { showEmptyConfirm.value = false }) { Text("Cancel") }
            }
        )
    }
}
