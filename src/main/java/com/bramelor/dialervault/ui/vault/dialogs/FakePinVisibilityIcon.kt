/*
 * Picks the fake PIN field's eye icon from the shared flag: crossed-out while the PIN is visible,
 * open while it is masked; both states share one content description.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun fakePinVisibilityIcon(showPassword: MutableState<Boolean>) {
    Icon(
        imageVector = if (showPassword.value) {
            Icons.Default.VisibilityOff
        } else {
            Icons.Default.Visibility
        },
        contentDescription = "Toggle Visibility",
    )
}
