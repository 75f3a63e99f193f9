/*
 * Builds the cloud manager and the bottom sheet from which the user backs up or restores vault
 * files. The sheet keeps its own sync progress state, reads the backup switch, last backup time
 * and cloud bytes from the security manager's flows, and writes the server status and storage
 * holders it was given, so the home screen redraws from the same results. Backup calls launch in
 * the caller's scope and then record the last backup time and cloud byte count; restore first asks
 * for the vault PIN in a dialog.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bramelor.dialervault.data.cloud.CloudBackupManager
import com.bramelor.dialervault.data.cloud.CloudSyncState
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultBackupStats
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import com.bramelor.dialervault.ui.theme.dialerGreen

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Java system property that points the cloud manager at another config document. */
const val CLOUD_CONFIG_URL_PROPERTY = "dialervault.cloud.configUrl"

/** The cloud manager, with its config address taken from [CLOUD_CONFIG_URL_PROPERTY] when set. */
fun createCloudBackupManager(
    context: Context,
    repository: VaultRepository,
    securityManager: VaultSecurityManager
): CloudBackupManager = CloudBackupManager(context, repository, securityManager).apply {
    // System.getProperty gives null when the property is unset, and the manager then keeps the
    // firebaseConfigUrl it was built with.
    System.getProperty(CLOUD_CONFIG_URL_PROPERTY)?.let { firebaseConfigUrl = it }
}

/**
 * Cloud backup sheet: server status, the cloud-backup switch, last backup and cloud bytes,
 * Backup All, Restore (after the PIN) and a backup button for each file not yet in the cloud.
 * Work runs in the caller's scope, so it goes on when the sheet is closed.
 */
@Composable
fun CloudBackupSheet(
    securityManager: VaultSecurityManager,
    repository: VaultRepository,
    scope: CoroutineScope,
    serverStatus: MutableState<Pair<Boolean, String>?>,
    vaultLocalBytes: MutableLongState,
    backupStats: MutableState<VaultBackupStats>,
    allItems: MutableState<List<VaultItem>>,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Remembered, so one manager serves every action while the sheet stays open; reopening the
    // sheet builds a new one.
    val manager = remember { createCloudBackupManager(context, repository, securityManager) }
    // Local to the sheet: closing and reopening it starts again at Idle, even while work launched
    // in the caller's scope is still running.
    val syncState = remember { mutableStateOf<CloudSyncState>(CloudSyncState.Idle) }
    val showRestoreDialog = remember { mutableStateOf(false) }
    val isCloudBackupEnabled by securityManager.isCloudBackupEnabled.collectAsState(initial = false)
    val lastBackupTime by securityManager.lastBackupTime.collectAsState(initial = null)
    val cloudUsed by securityManager.cloudStorageUsedBytes.collectAsState(initial = 0L)
    // Copied into a local val so the when below can smart-cast it to each state subtype.
    val state = syncState.value
    // While true, Backup All, Restore and every per-file button are disabled, so no second run
    // starts from this sheet.
    val isBusy = state is CloudSyncState.BackingUp || state is CloudSyncState.Restoring

    // Runs each time the sheet opens and writes into the home's holder, so both views show the
    // newer result.
    LaunchedEffect(Unit) { serverStatus.value = manager.checkServerHealth() }

    // After a backup run: its time when it succeeded, and the bytes the cloud now holds.
    suspend fun recordBackup() {
        // The outcome is read from syncState after the backup call has returned: only Success
        // stamps the time, while the cloud byte count is refreshed after any outcome from the
        // repository's backed-up total.
        if (syncState.value is CloudSyncState.Success) securityManager.updateLastBackupTime()
        securityManager.updateCloudStorageUsed(repository.getBackupStats().backedUpBytes)
    }

    // skipPartiallyExpanded opens the sheet at full height instead of stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // Scrollable because the per-file list below can grow past the screen height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Cloud Backup", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                serverStatus.value?.second ?: "Checking server...",
                color = when (serverStatus.value?.first) {
                    true -> dialerGreen
                    false -> MaterialTheme.colorScheme.error
                    null -> MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Cloud backup", modifier = Modifier.weight(1f))
                // The switch shows the flow's value, so it moves only once the stored setting
                // emits the new value.
                Switch(
                    checked = isCloudBackupEnabled,
                    onCheckedChange = { enabled -> scope.launch { securityManager.setCloudBackupEnabled(enabled) } }
                )
            }
            // The stored time is epoch milliseconds for java.util.Date, formatted in the device
            // locale; null shows Never.
            Text("Last backup: " + (lastBackupTime?.let { DateFormat.getDateTimeInstance().format(Date(it)) } ?: "Never"))
            Text(
                // The decoy vault shows no cloud bytes either.
                "In cloud: ${Formatter.formatFileSize(context, if (securityManager.isDecoySession) 0L else cloudUsed)} \u2022 " +
                    "${backupStats.value.backedUpItems} of ${backupStats.value.totalItems} files backed up"
            )

            // Both running states draw the same progress bar; Idle draws nothing.
            when (state) {
                is CloudSyncState.BackingUp -> SyncProgress(state.current, state.total, state.currentFile)
                is CloudSyncState.Restoring -> SyncProgress(state.current, state.total, state.currentFile)
                is CloudSyncState.Success -> Text(state.message, color = dialerGreen)
                is CloudSyncState.Error -> Text(state.error, color = MaterialTheme.colorScheme.error)
                CloudSyncState.Idle -> {}
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = {
                        scope.launch {
                            // recordBackup runs only after this call returns, in the same
                            // coroutine, so it sees the state the call left in syncState.
                            performBackupAll(manager, false, syncState, scope, repository, vaultLocalBytes, backupStats, allItems)
                            recordBackup()
                        }
                    },
                    enabled = !isBusy,
                    modifier = Modifier.weight(1f)
                ) { Text("Backup All") }
                // Restore does not start here; it only opens the PIN dialog below.
                OutlinedButton(
                    onClick = { setShowRestoreDialog(showRestoreDialog, true) },
                    enabled = !isBusy,
                    modifier = Modifier.weight(1f)
                ) { Text("Restore") }
            }

            // Rows for files not yet in the cloud; once refreshData writes an updated allItems, a
            // file marked backed up drops out of this list.
            for (item in allItems.value.filter { !it.isBackedUp }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.fileName, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(item.formattedSize, style = MaterialTheme.typography.bodySmall)
                    IconButton(
                        onClick = {
                            scope.launch {
                                // The same sequence as Backup All, applied to this one item.
                                performBackupItem(manager, item, syncState, scope, repository, vaultLocalBytes, backupStats, allItems)
                                recordBackup()
                            }
                        },
                        enabled = !isBusy
                    ) { Icon(Icons.Filled.CloudUpload, contentDescription = "Back up ${item.fileName}") }
                }
            }
        }
    }

    if (showRestoreDialog.value) {
        // Collected only while the dialog is shown; a null email shows a generic phrase and is
        // passed to the restore as an empty string.
        val email by securityManager.savedRecoveryEmail.collectAsState(initial = null)
        // Remembered inside the if, so the PIN and error start empty each time the dialog opens.
        val pin = remember { mutableStateOf("") }
        val errorMessage = remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { setShowRestoreDialog(showRestoreDialog, false) },
            title = { Text("Restore from Cloud") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Enter your vault PIN to restore the backup of ${email ?: "your recovery email"}.")
                    // Any edit clears the previous error; NumberPassword asks for a numeric keypad
                    // and the transformation masks the digits.
                    OutlinedTextField(
                        value = pin.value,
                        onValueChange = { pin.value = it; setErrorMessage(errorMessage, null) },
                        label = { Text("Vault PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                    errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // Runs in the caller's scope with the PIN as typed, the dialog and error
                        // holders, and the sync and storage holders.
                        restoreWithPin(
                            securityManager, pin.value, manager, email ?: "", errorMessage, showRestoreDialog,
                            syncState, scope, repository, vaultLocalBytes, backupStats, allItems
                        )
                    }
                }) { Text("Restore") }
            },
            dismissButton = { TextButton(onClick = { setShowRestoreDialog(showRestoreDialog, false) }) { Text("Cancel") } }
        )
    }
}

@Composable
private fun SyncProgress(current: Int, total: Int, currentFile: String) {
    // Fraction of files done, with a total of 0 giving 0: 3 of 12 files gives 0.25.
    LinearProgressIndicator(
        progress = { if (total > 0) current.toFloat() / total else 0f },
        modifier = Modifier.fillMaxWidth()
    )
    Text(currentFile, style = MaterialTheme.typography.bodySmall)
}
