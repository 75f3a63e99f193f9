package com.bramelor.dialervault.data.security

import androidx.datastore.preferences.core.MutablePreferences

/** Sets the lifetime 100GB flag. */
internal fun MutablePreferences.activateLifetime100GB() {
    // Only ever set to true here; this function never clears it.
    this[VaultSecurityManager.KEY_IS_LIFETIME_100GB] = true
}
