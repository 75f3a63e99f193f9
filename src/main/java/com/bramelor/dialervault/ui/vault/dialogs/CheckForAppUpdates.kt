/*
 * Runs an update check through the app's update manager, calling onDismiss when an update is
 * available and otherwise toasting the installed version name.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import android.content.Context
import android.widget.Toast
import com.bramelor.dialervault.DialerVaultApp

suspend fun checkForAppUpdates(
    app: DialerVaultApp?,
    context: Context,
    pkgVersionName: String,
    onDismiss: () -> Unit,
) {
    val manager = app?.updateManager
    val result = manager?.checkForUpdates(true)
    // A null app or update manager leaves result null, so that case also ends in the up-to-date
    // toast.
    if (result != null && result.isUpdateAvailable) {
        onDismiss()
    } else {
        Toast.makeText(context, "Dialer Vault is up to date (v$pkgVersionName)", Toast.LENGTH_SHORT).show()
    }
}
