/*
 * Icon button that inverts the fake PIN visibility flag on each tap; the wrapped icon recomposes
 * to match.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun fakePinVisibilityToggle(showPassword: MutableState<Boolean>) {
    IconButton(onClick = { showPassword.value = !showPassword.value }) {
        fakePinVisibilityIcon(showPassword)
    }
}
