/*
 * Shared helpers for the vault dialogs: a fixed list of security questions, a reload of the home's
 * storage holders from the repository, and one-line setters for Compose state holders.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.bramelor.dialervault.data.cloud.CloudSyncState
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultBackupStats
import com.bramelor.dialervault.data.repository.VaultRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Questions offered by the security question dropdown. */
val PREDEFINED_SECURITY_QUESTIONS = listOf(
    "What was the name of your first pet?",
    "What is your mother's maiden name?",
    "What city were you born in?",
    "What was the name of your first school?",
    "What is your favorite movie?"
)

/**
 * Reloads the vault home's storage and backup states. It launches rather than suspends, so the
 * cloud progress callbacks can call it.
 */
fun refreshData(
    scope: CoroutineScope,
    repository: VaultRepository,
    vaultLocalBytes: MutableLongState,
    backupStats: MutableState<VaultBackupStats>,
    allItems: MutableState<List<VaultItem>>
) {
    // The three reads run in order in one coroutine, so the local size can update before the
    // backup stats and item list, and an exception in one read skips the reads after it.
    scope.launch {
        vaultLocalBytes.longValue = repository.getTotalVaultSizeBytes()
        backupStats.value = repository.getBackupStats()
        allItems.value = repository.getAllNonTrashedItems()
    }
}

/**
 * Each setter only assigns, so composables reading the holder recompose with the new value.
 */
internal fun setShowUpgradeDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setShowRestoreDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }

internal fun updateSyncState(state: MutableState<CloudSyncState>, value: CloudSyncState) { state.value = value }
