/*
 * Resets the passcode via recovery, then shows a long toast with the new dial code and runs
 * onDismiss.
 */
package com.bramelor.dialervault.ui.dialer

import android.content.Context
import android.widget.Toast
import com.bramelor.dialervault.data.security.VaultSecurityManager

suspend fun resetPinAndNotify(
    manager: VaultSecurityManager,
    newPin: String,
    context: Context,
    onDismiss: () -> Unit
) {
    // If this throws, neither the toast nor onDismiss runs.
    manager.resetPinViaRecovery(newPin)
    Toast.makeText(
        context,
        "Passcode reset! Dial #$newPin# to unlock",
        Toast.LENGTH_LONG
    ).show()
    onDismiss()
}
