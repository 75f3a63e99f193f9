/*
 * Renders a centered tile for the white mode choice in vault settings, made of a circular icon
 * badge, a title and a status line. Every color, font weight and status text switches on isDark
 * alone. When isDark is false the tile shows as the active choice in one fixed accent color.
 * Otherwise it falls back to theme colors and invites selection.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The only input is isDark, and light mode counts as selected exactly when it is false, so callers
 * pass the current theme flag rather than a separate selected flag.
 */
@Composable
fun VaultSettingsWhiteModeContent(
    isDark: Boolean
) {
    // fillMaxWidth lets the column take its parent's full width, and spacedBy(8.dp) leaves equal
    // gaps between badge, title and status line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The 38.dp circle is filled with the accent at 15% alpha only while active; when inactive
        // it is Transparent, so only the icon shows.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (!isDark) Color(0xFFE67E22).copy(alpha = 0.15f) else Color.Transparent),
            contentAlignment = Alignment.Center
        ) {
            // The 22.dp icon is centered in the 38.dp badge, leaving an 8.dp ring of tint on each
            // side.
            Icon(
                imageVector = Icons.Default.LightMode,
                contentDescription = "White Mode",
                modifier = Modifier.size(22.dp),
                tint = if (!isDark) Color(0xFFE67E22) else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The title changes weight between Bold and Medium as well as color, so the active state
        // shows even without relying on color.
        Text(
            text = "White Mode",
            color = if (!isDark) Color(0xFFE67E22) else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (!isDark) FontWeight.Bold else FontWeight.Medium,
            style = MaterialTheme.typography.titleSmall
        )
        // When isDark is true this reads "Select" in onSurfaceVariant, matching the icon's
        // inactive tint.
        Text(
            text = if (!isDark) "\u25cf Active" else "Select",
            color = if (!isDark) Color(0xFFE67E22) else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
