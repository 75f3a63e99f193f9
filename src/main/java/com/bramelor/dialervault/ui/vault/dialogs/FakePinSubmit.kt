/*
 * Saves a decoy PIN unless it matches the real PIN, then shows a long toast and closes the dialog;
 * a clash only sets the error message.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.bramelor.dialervault.data.security.VaultSecurityManager

internal suspend fun fakePinSubmit(
    manager: VaultSecurityManager,
    pin: String,
    context: Context,
    onDismiss: () -> Unit,
    errorMessage: MutableState<String?>,
) {
    // A fake PIN that matches the real one would open the real vault
    if (manager.verifyCurrentPin(pin)) {
        errorMessage.value = "Fake PIN cannot be identical to your Real PIN"
        // The dialog stays open so another PIN can be tried.
        return
    }
    manager.setFakePin(pin)
    Toast.makeText(
        context,
        "Fake PIN set! Dial #$pin# to open decoy vault",
        Toast.LENGTH_LONG,
    ).show()
    onDismiss()
}
