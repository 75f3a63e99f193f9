package com.bramelor.dialervault.data.security

import androidx.datastore.preferences.core.MutablePreferences

/** Stores [hash] as the real vault PIN. */
internal fun MutablePreferences.setPin(hash: String) {
    // Overwrites any earlier PIN hash; callers pass a hashed value, never raw digits.
    this[VaultSecurityManager.KEY_PIN_HASH] = hash
}
