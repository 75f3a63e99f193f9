/*
 * Makes the cloud uploads status card available as a lazy-grid cell by forwarding every argument,
 * unchanged, to CloudUploadsStatusCard.
 */
package com.bramelor.dialervault.ui.vault

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.bramelor.dialervault.data.repository.VaultBackupStats

/**
 * LazyGrid item — wraps [CloudUploadsStatusCard].
 */
@Composable
internal fun LazyGridItemScope.CloudUploadsStatusItem(
    backupStats: VaultBackupStats,
    cloudQuotaUsed: Long,
    isLifetime100GB: Boolean,
    serverStatus: Pair<Boolean, String>?,
    onShowCloudBackupSheet: () -> Unit
) {
    // serverStatus may be null and is passed on as is, so CloudUploadsStatusCard decides how a
    // missing status is shown.
    CloudUploadsStatusCard(
        backupStats = backupStats,
        cloudQuotaUsed = cloudQuotaUsed,
        isLifetime100GB = isLifetime100GB,
        serverStatus = serverStatus,
        onShowCloudBackupSheet = onShowCloudBackupSheet,
    )
}
