/*
 * Starts a cloud backup and copies each sync state the manager reports into the Compose state.
 * forceAll is passed straight to the manager. Only a successful backup refreshes the vault's local
 * byte count, backup stats and item list through refreshData.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.bramelor.dialervault.data.cloud.CloudBackupManager
import com.bramelor.dialervault.data.cloud.CloudSyncState
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultBackupStats
import com.bramelor.dialervault.data.repository.VaultRepository

import kotlinx.coroutines.CoroutineScope

suspend fun performBackupAll(
    manager: CloudBackupManager,
    forceAll: Boolean,
    syncState: MutableState<CloudSyncState>,
    scope: CoroutineScope,
    repository: VaultRepository,
    vaultLocalBytes: MutableLongState,
    backupStats: MutableState<VaultBackupStats>,
    allItems: MutableState<List<VaultItem>>
) {
    // The callback writes every state it receives to syncState, not only the final one.
    manager.performBackup(forceAll) { state ->
        updateSyncState(syncState, state)
        // Only Success triggers a refresh. Any other state just updates syncState.
        if (state is CloudSyncState.Success) refreshData(scope, repository, vaultLocalBytes, backupStats, allItems)
    }
}
