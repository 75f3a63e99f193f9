/*
 * Fills the viewer's bottom bar with four actions: Delete, Unhide, Share and Details. Three of
 * them only set a caller-owned MutableState flag to true, so the caller must show, and later
 * reset, the matching dialog or sheet. Share is the only action that does work here. It launches a
 * coroutine in the given scope, asks the repository for a shareable URI, and then starts a system
 * chooser. Every item stays unselected with a transparent indicator, so the items behave as plain
 * buttons rather than tabs.
 */
package com.bramelor.dialervault.ui.vault

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bramelor.dialervault.DialerVaultApp
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.ItemViewerBottomBarItems(
    currentItem: VaultItem?,
    scope: CoroutineScope,
    repository: VaultRepository,
    context: Context,
    showDeleteDialog: MutableState<Boolean>,
    showUnhideDialog: MutableState<Boolean>,
    showDetailsSheet: MutableState<Boolean>
) {
    // Sets the flag only; nothing is deleted here, and whatever observes showDeleteDialog decides
    // what follows.
    NavigationBarItem(
        selected = false,
        onClick = { showDeleteDialog.value = true },
        icon = { Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(24.dp)) },
        label = { Text("Delete") },
        colors = NavigationBarItemDefaults.colors(
            indicatorColor = Color.Transparent
        )
    )
    // Like Delete, this only raises showUnhideDialog and changes no item state itself.
    NavigationBarItem(
        selected = false,
        onClick = { showUnhideDialog.value = true },
        icon = { Icon(Icons.Default.LockOpen, contentDescription = null, modifier = Modifier.size(24.dp)) },
        label = { Text("Unhide") },
        colors = NavigationBarItemDefaults.colors(
            indicatorColor = Color.Transparent
        )
    )
    NavigationBarItem(
        selected = false,
        onClick = {
            if (currentItem != null) {
                scope.launch {
                    // A null result means no shareable URI could be prepared, and the code takes
                    // the toast branch instead of starting a share.
                    val shareUri = repository.getShareableUri(currentItem)
                    if (shareUri != null) {
                        val sendIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_STREAM, shareUri)
                            type = currentItem.mimeType.ifEmpty { "*/*" }
                            // This flag lets the receiving app read the URI placed in
                            // EXTRA_STREAM.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // The chooser title is built from the file name; for example, fileName
                        // photo.jpg gives "Share photo.jpg".
                        val sendIntentChooser = Intent.createChooser(sendIntent, "Share ${currentItem.fileName}")
                        (context.applicationContext as? DialerVaultApp)?.securityManager?.isLaunchingExternalIntent = true
                        // Just before this call, the securityManager's isLaunchingExternalIntent
                        // is set to true. If the application context is not a DialerVaultApp, the
                        // as? cast yields null, the flag is skipped, and the chooser still starts.
                        context.startActivity(sendIntentChooser)
                    } else {
                        // Shown on the failure path only, so a failed share is reported rather
                        // than silently ignored.
                        Toast.makeText(context, "Could not prepare shareable file", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        },
        icon = { Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(24.dp)) },
        label = { Text("Share") },
        colors = NavigationBarItemDefaults.colors(
            indicatorColor = Color.Transparent
        )
    )
    // Opens the details sheet through the caller's flag; the item itself is not read here.
    NavigationBarItem(
        selected = false,
        onClick = { showDetailsSheet.value = true },
        icon = { Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(24.dp)) },
        label = { Text("Details") },
        colors = NavigationBarItemDefaults.colors(
            indicatorColor = Color.Transparent
        )
    )
}
