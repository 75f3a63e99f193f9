/*
 * Completes first-time PIN setup by storing the PIN, marking first launch as done, closing the
 * setup dialog and showing the user the dial pattern that unlocks the vault.
 */
package com.bramelor.dialervault.ui.dialer

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.bramelor.dialervault.data.security.VaultSecurityManager

suspend fun setUpPin(
    manager: VaultSecurityManager,
    pin: String,
    context: Context,
    showSetupDialog: MutableState<Boolean>
) {
    manager.setPin(pin)
    manager.setFirstLaunchCompleted()

    showSetupDialog.value = false
    // For a PIN of 1234, the toast tells the user to dial #1234# and press Call.
    Toast.makeText(
        context,
        "Dial #$pin# and press Call to unlock vault",
        Toast.LENGTH_LONG
    ).show()
}
