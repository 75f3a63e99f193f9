package com.bramelor.dialervault.data.security

import androidx.datastore.preferences.core.MutablePreferences

/** Marks first launch completed and ensures a default PIN hash exists. */
internal fun MutablePreferences.setFirstLaunchCompleted() {
    set(VaultSecurityManager.KEY_FIRST_LAUNCH_COMPLETED, true)
    // Only fills a missing PIN hash; repeated calls never overwrite an existing PIN.
    if (get(VaultSecurityManager.KEY_PIN_HASH) == null) {
        set(VaultSecurityManager.KEY_PIN_HASH, SecurityUtils.hashPin(VaultSecurityManager.DEFAULT_PIN))
    }
}
