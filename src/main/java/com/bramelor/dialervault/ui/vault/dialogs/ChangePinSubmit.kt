/*
 * Checks the current PIN and, only on a match, stores the new one, shows a long toast and closes
 * the dialog; as a suspend function it must run in a coroutine.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.bramelor.dialervault.data.security.VaultSecurityManager

internal suspend fun changePinSubmit(
    manager: VaultSecurityManager,
    currentPin: String,
    newPin: String,
    context: Context,
    onDismiss: () -> Unit,
    errorMessage: MutableState<String?>,
) {
    if (!manager.verifyCurrentPin(currentPin)) {
        errorMessage.value = "Current PIN is incorrect"
        // Returning here leaves the stored PIN unchanged and the dialog open for another try.
        return
    }
    manager.setPin(newPin)
    Toast.makeText(
        context,
        "Passcode updated! Dial #$newPin# to unlock",
        Toast.LENGTH_LONG,
    ).show()
    onDismiss()
}
