/*
 * Writes the recovery question, answer and email in one preferences edit.
 */
package com.bramelor.dialervault.data.security

import androidx.datastore.preferences.core.MutablePreferences

/** Persists recovery question, answer hash, and email. */
internal fun MutablePreferences.setRecoveryDetails(
    trimmedQuestion: String,
    answerHash: String,
    trimmedEmail: String
) {
    // No trimming happens here, unlike setRecoveryEmailOnly; values are stored exactly as passed.
    this[VaultSecurityManager.KEY_SECURITY_QUESTION] = trimmedQuestion
    this[VaultSecurityManager.KEY_SECURITY_ANSWER_HASH] = answerHash
    this[VaultSecurityManager.KEY_RECOVERY_EMAIL] = trimmedEmail
}
