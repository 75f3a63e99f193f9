/*
 * Shows a small bold label reading "Active" or "Off" from a Boolean state. It uses a fixed custom
 * color when active and the theme's onSurfaceVariant color otherwise.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Reading isFakePinActive.value during composition subscribes this composable to that state, so
 * the label and color update whenever the value changes.
 */
@Composable
fun FakePinStatusText(isFakePinActive: State<Boolean>) {
    Text(
        text = if (isFakePinActive.value) "Active" else "Off",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (isFakePinActive.value) Color(0xFFE74C3C) else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}
