/*
 * Shows the shared error message in the theme's error color as small, medium-weight text, and is
 * invoked inside an AnimatedVisibility content block whose scope it extends.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

class SecurityQuestionErrorText(
    private val errorMessage: MutableState<String?>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // A null message renders as empty text rather than skipping the Text call.
        val text = errorMessage.value ?: ""
        Text(
            text = text,
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
