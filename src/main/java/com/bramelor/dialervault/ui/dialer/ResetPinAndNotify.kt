package com.bramelor.dialervault.ui.dialer

import android.content.Context
import android.widget.Toast
import com.bramelor.dialervault.data.security.VaultSecurityManager

suspend fun resetPinAndNotify(
    manager: VaultSecurityManager,
    p: String,
    context: Context,
    onDismiss: () -> Unit
) {
    // Awaited first, so if the reset throws, no toast appears and onDismiss is never called.
    manager.resetPinViaRecovery(p)
    Toast.makeText(
        context,
        "Passcode reset! Dial #$p# to unlock",
        Toast.LENGTH_LONG
    ).show()
    onDismiss()
}
