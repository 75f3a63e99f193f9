/*
 * Activates the lifetime storage plan through the security manager, then closes the upgrade
 * dialog, shows a long confirmation toast, and hands the repository and the three state holders to
 * refreshData. The steps run in this fixed order within one suspend call.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultBackupStats
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager

import kotlinx.coroutines.CoroutineScope

suspend fun activateLifetimePlan(
    securityManager: VaultSecurityManager,
    context: Context,
    showUpgradeDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: VaultRepository,
    vaultLocalBytes: MutableLongState,
    backupStats: MutableState<VaultBackupStats>,
    allItems: MutableState<List<VaultItem>>
) {
    // Activation runs first, so if it throws, the dialog stays open, no toast appears and nothing
    // is refreshed.
    securityManager.activateLifetime100GB()
    setShowUpgradeDialog(showUpgradeDialog, false)
    Toast.makeText(context, "100 GB Lifetime Plan Activated!", Toast.LENGTH_LONG).show()
    // Refreshing comes last, so the data is read after activation has returned.
    refreshData(scope, repository, vaultLocalBytes, backupStats, allItems)
}
