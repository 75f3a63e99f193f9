/*
 * Shows the saved security question as padded semibold body text, with a generic label in its
 * place while the state holds null.
 */
package com.bramelor.dialervault.ui.dialer

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SavedQuestionText(savedQuestion: State<String?>) {
    Text(
        savedQuestion.value ?: "Security Question",
        modifier = Modifier.padding(12.dp),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodyMedium
    )
}
