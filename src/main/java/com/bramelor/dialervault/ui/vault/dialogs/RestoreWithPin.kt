/*
 * Restores the vault from the cloud after checking the entered PIN. A matching PIN closes the
 * restore dialog and starts a restore for the given email. Every reported sync state is copied
 * into syncState, and a success also refreshes the vault data. A wrong PIN sets an error message
 * and starts no restore.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.bramelor.dialervault.data.cloud.CloudBackupManager
import com.bramelor.dialervault.data.cloud.CloudSyncState
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultBackupStats
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager

import kotlinx.coroutines.CoroutineScope

suspend fun restoreWithPin(
    securityManager: VaultSecurityManager,
    pin: String,
    cloudManager: CloudBackupManager,
    email: String,
    errorMessage: MutableState<String?>,
    showRestoreDialog: MutableState<Boolean>,
    syncState: MutableState<CloudSyncState>,
    scope: CoroutineScope,
    repository: VaultRepository,
    vaultLocalBytes: MutableLongState,
    backupStats: MutableState<VaultBackupStats>,
    allItems: MutableState<List<VaultItem>>
) {
    // The PIN check gates the whole restore. The cloud is not contacted until it passes.
    val isValid = securityManager.verifyCurrentPin(pin)
    if (isValid) {
        // The dialog is closed before the restore starts, so it is already hidden while
        // performRestore reports states.
        setShowRestoreDialog(showRestoreDialog, false)
        cloudManager.performRestore(email) { state ->
            updateSyncState(syncState, state)
            if (state is CloudSyncState.Success) {
                refreshData(scope, repository, vaultLocalBytes, backupStats, allItems)
            }
        }
    } else {
        // showRestoreDialog is left unchanged here, so the dialog stays open with this message.
        // The success path never clears errorMessage.
        setErrorMessage(errorMessage, "PIN does not match")
    }
}
