/*
 * Shows the intruder logs held by `IntruderCaptureManager` and lets the user delete one entry or
 * all of them. The list comes from the manager's `logs` flow through `collectAsState`, and no
 * local copy is ever edited. Deletions are launched on the screen's coroutine scope, and the
 * screen recomposes when the manager publishes a new list. Each row is an `IntruderLogCard` that
 * loads its own picture asynchronously and shows a person icon until one is available.
 */
package com.bramelor.dialervault.ui.vault

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.data.model.IntruderLog
import com.bramelor.dialervault.data.security.IntruderCaptureManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The failed unlock attempts, newest first, each with its front-camera picture when one was taken. */
@Composable
fun IntruderAlertsScreen(
    intruderManager: IntruderCaptureManager,
    onBack: () -> Unit
) {
    // `collectAsState` with no initial value needs a StateFlow, whose current value is shown on
    // the first composition.
    val logs by intruderManager.logs.collectAsState()
    val scope = rememberCoroutineScope()
    val showDeleteAllConfirm = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Intruder Alerts") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (logs.isNotEmpty()) {
                        // "Delete All" is shown only when there is at least one log to delete.
                        TextButton(onClick = { showDeleteAllConfirm.value = true }) {
                            Text("Delete All", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            )
        }
    ) { padding ->
        if (logs.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(
                    "No intruder alerts",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Log ids key the rows and must be unique. Each delete runs in a coroutine, so the
                // suspend call is not made from the click handler itself.
                items(logs, key = { it.id }) { log ->
                    IntruderLogCard(log = log, onDelete = { scope.launch { intruderManager.deleteLog(log) } })
                }
            }
        }
    }

    // The flag is cleared before `deleteAll` is launched, so the dialog closes at once instead of
    // waiting for the deletion.
    if (showDeleteAllConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteAllConfirm.value = false },
            title = { Text("Delete all alerts?") },
            text = { Text("Every intruder log and picture will be deleted.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteAllConfirm.value = false
                    scope.launch { intruderManager.deleteAll() }
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAllConfirm.value = false }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Draws one row: a thumbnail, the attempted code, its formatted time and a delete button that
 * calls `onDelete`.
 */
@Composable
private fun IntruderLogCard(log: IntruderLog, onDelete: () -> Unit) {
    // Decoded off the main thread at a quarter of its size, which is plenty for the thumbnail.
    val picture by produceState<Bitmap?>(null, log.imagePath) {
        // An empty path leaves the value null, so the placeholder icon shows. `decodeFile` also
        // returns null for a missing or unreadable file, with the same result.
        if (log.imagePath.isNotEmpty()) {
            value = withContext(Dispatchers.IO) {
                // `inSampleSize = 4` divides each side by four, so a 4000×3000 photo decodes to
                // 1000×750, a sixteenth of its pixels.
                BitmapFactory.decodeFile(log.imagePath, BitmapFactory.Options().apply { inSampleSize = 4 })
            }
        }
    }
    Card(shape = RoundedCornerShape(18.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.Black.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                // Copied into a local val so the null check can smart-cast, which a delegated
                // property does not allow.
                val bitmap = picture
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Intruder photo",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(Icons.Default.Person, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                // The attempted code is set in a bold monospace font.
                Text(
                    log.attemptedCode,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    log.getFormattedDateTime(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}
