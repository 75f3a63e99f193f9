/*
 * Renders the change-PIN error in the theme's error color at small body size, and shows empty text
 * while no message is set; it can only be called inside an AnimatedVisibility content scope.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun AnimatedVisibilityScope.changePinErrorText(errorMessage: MutableState<String?>) {
    Text(
        text = errorMessage.value ?: "",
        color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodySmall,
    )
}
