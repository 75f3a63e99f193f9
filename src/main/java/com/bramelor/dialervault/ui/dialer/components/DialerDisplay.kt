/*
 * Shows the number typed so far in one full-width row, between a clear-all button on the left and
 * a backspace button on the right. It holds no state: the text comes in as phoneNumber, and both
 * buttons only call the callbacks, so the caller owns and edits the number.
 */
package com.bramelor.dialervault.ui.dialer.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The typed number, with a clear-all button on the left and backspace on the right.
 */
@Composable
fun DialerDisplay(
    phoneNumber: String,
    onBackspace: () -> Unit,
    onClearAll: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Calls onClearAll with no confirmation; emptying the number is the caller's job.
        IconButton(onClick = onClearAll) {
            Icon(Icons.Default.Close, contentDescription = "Clear", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // weight(1f) lets the number take all the width between the two buttons, keeping them
        // pinned to the edges. A number too long for one line is cut with an ellipsis.
        Text(
            text = phoneNumber,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineMedium.copy(fontSize = 32.sp, fontWeight = FontWeight.Medium),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Calls onBackspace; this composable does not change the text itself.
        IconButton(onClick = onBackspace) {
            Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Backspace", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
