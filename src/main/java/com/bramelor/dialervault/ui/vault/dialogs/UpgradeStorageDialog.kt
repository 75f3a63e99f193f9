/*
 * Shows the lifetime plan offer as an alert dialog whose visibility is the caller's boolean
 * holder. Tapping outside or choosing Not Now sets that holder to false, while the confirm button
 * launches activateLifetimePlan in the caller's scope with the security manager, the context and
 * the home's storage holders.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext

import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultBackupStats
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Offers the 100 GB lifetime cloud plan in place of the free 1 GB. */
@Composable
fun UpgradeStorageDialog(
    securityManager: VaultSecurityManager,
    showUpgradeDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: VaultRepository,
    vaultLocalBytes: MutableLongState,
    backupStats: MutableState<VaultBackupStats>,
    allItems: MutableState<List<VaultItem>>
) {
    // Read during composition because the launched call below runs outside it and still needs the
    // context.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { setShowUpgradeDialog(showUpgradeDialog, false) },
        icon = { Icon(Icons.Filled.CloudUpload, contentDescription = null) },
        title = { Text("Upgrade to 100 GB") },
        text = { Text("Your cloud backup holds up to 1 GB. The Lifetime Plan raises it to 100 GB for all your vault files.") },
        confirmButton = {
            Button(onClick = {
                scope.launch {
                    // Launched in the caller's scope, so the call is not cancelled when this
                    // dialog leaves composition.
                    activateLifetimePlan(securityManager, context, showUpgradeDialog, scope, repository, vaultLocalBytes, backupStats, allItems)
                }
            }) { Text("Activate Lifetime Plan") }
        },
        dismissButton = { TextButton(onClick = { setShowUpgradeDialog(showUpgradeDialog, false) }) { Text("Not Now") } }
    )
}
