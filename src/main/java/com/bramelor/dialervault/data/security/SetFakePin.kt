package com.bramelor.dialervault.data.security

import androidx.datastore.preferences.core.MutablePreferences

/** Stores [hash] as the fake PIN and enables fake PIN mode. */
internal fun MutablePreferences.setFakePin(hash: String) {
    // Both keys change in one edit, so enabled mode always has a hash.
    this[VaultSecurityManager.KEY_FAKE_PIN_HASH] = hash
    this[VaultSecurityManager.KEY_FAKE_PIN_ENABLED] = true
}
