package com.bramelor.dialervault.data.security

import androidx.datastore.preferences.core.MutablePreferences

/** Turns off the fake PIN and clears the stored fake PIN hash. */
internal fun MutablePreferences.disableFakePin() {
    // Flag and hash change together, so no stale fake hash lingers.
    this[VaultSecurityManager.KEY_FAKE_PIN_ENABLED] = false
    remove(VaultSecurityManager.KEY_FAKE_PIN_HASH)
}
