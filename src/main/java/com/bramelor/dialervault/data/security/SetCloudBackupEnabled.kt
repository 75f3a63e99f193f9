/*
 * Records the cloud backup choice in a preferences edit, replacing any earlier value.
 */
package com.bramelor.dialervault.data.security

import androidx.datastore.preferences.core.MutablePreferences

/** Enables or disables cloud backup. */
internal fun MutablePreferences.setCloudBackupEnabled(enabled: Boolean) {
    this[VaultSecurityManager.KEY_CLOUD_BACKUP_ENABLED] = enabled
}
