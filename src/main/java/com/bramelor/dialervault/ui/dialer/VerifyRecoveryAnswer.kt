/*
 * Checks the entered recovery answer and email with the vault manager and records the result in
 * Compose state. A match sets isVerified and clears the error, and a mismatch sets an error
 * message.
 */
package com.bramelor.dialervault.ui.dialer

import androidx.compose.runtime.MutableState
import com.bramelor.dialervault.data.security.VaultSecurityManager

suspend fun verifyRecoveryAnswer(
    manager: VaultSecurityManager,
    answerInput: MutableState<String>,
    emailInput: MutableState<String>,
    isVerified: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    val isMatch = manager.verifyRecovery(answerInput.value, emailInput.value)

    if (isMatch) {
        isVerified.value = true
        errorMessage.value = null
    } else {
        // isVerified is not touched on a mismatch, so an earlier successful check stays in place.
        errorMessage.value = "Incorrect answer or recovery email"
    }
}
