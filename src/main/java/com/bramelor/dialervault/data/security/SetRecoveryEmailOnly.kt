package com.bramelor.dialervault.data.security

import androidx.datastore.preferences.core.MutablePreferences

/** Saves only the recovery email from [email], trimmed. */
internal fun MutablePreferences.setRecoveryEmailOnly(email: String) {
    // Only the email key changes; question and answer hash stay as stored.
    this[VaultSecurityManager.KEY_RECOVERY_EMAIL] = email.trim()
}
