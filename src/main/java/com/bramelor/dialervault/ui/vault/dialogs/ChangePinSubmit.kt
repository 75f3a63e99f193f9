package com.bramelor.dialervault.ui.vault.dialogs

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bramelor.dialervault.data.security.VaultSecurityManager

internal suspend fun changePinSubmit(
    manager: VaultSecurityManager,
    curr: String,
    next: String,
    context: Context,
    onDismiss: () -> Unit,
    errorMessage: MutableState<String?>,
) {
    // A wrong current PIN sets the error and returns before setPin, so the stored PIN stays
    // unchanged and the dialog remains open.
    if (!manager.verifyCurrentPin(curr)) {
        errorMessage.value = "Current PIN is incorrect"
        return
    }
    manager.setPin(next)
    android.widget.Toast.makeText(
        context,
        "Passcode updated! Dial #$next# to unlock",
        android.widget.Toast.LENGTH_LONG,
    ).show()
    onDismiss()
}
