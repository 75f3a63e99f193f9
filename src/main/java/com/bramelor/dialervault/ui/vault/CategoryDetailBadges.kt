/*
 * Two small rows of an icon and text. The backup badge reads only `item.isBackedUp` and derives
 * its icon, label and color from that one flag. The album entry receives its tint as a Long color
 * value and converts it to a Color before drawing the folder icon.
 */
package com.bramelor.dialervault.ui.vault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.ui.theme.DialerGreen

/**
 * Small cloud icon and label telling whether the item is in the cloud backup.
 */
@Composable
internal fun BackupStatusBadge(item: VaultItem) {
    // The icon and the label share one color: the brand green when backed up, otherwise the
    // theme's muted `onSurfaceVariant`.
    val color = if (item.isBackedUp) DialerGreen else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(
            imageVector = if (item.isBackedUp) Icons.Filled.CloudDone else Icons.Filled.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = color
        )
        Text(
            text = if (item.isBackedUp) "Backed up" else "Not backed up",
            style = MaterialTheme.typography.bodySmall,
            color = color
        )
    }
}

/**
 * The "Default Album" entry of the move-to-album dialog.
 */
@Composable
internal fun CategoryDetailCardContent(themeColor: Long) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // `Color(Long)` reads the value as packed ARGB bits, so `0xFF1DB954` yields the dialer
        // green.
        Icon(imageVector = Icons.Filled.Folder, contentDescription = null, tint = Color(themeColor))
        Text(text = "Default Album", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
    }
}
