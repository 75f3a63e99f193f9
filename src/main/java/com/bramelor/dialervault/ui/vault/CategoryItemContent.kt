/*
 * Draws one vault item as a horizontal card row: an optional selection marker, a tinted media-type
 * icon, the file name over its size and backup badge, and, outside multi-select, download and
 * delete buttons. All layout choices come from the two flags and the media type passed in. The
 * buttons' click handlers are built by exportItemAction and itemMenuAction rather than written
 * inline, and each is cached with remember. The caller's state holders pass straight through to
 * those builders; this function never reads or writes them itself.
 */
package com.bramelor.dialervault.ui.vault

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultAlbum
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import com.bramelor.dialervault.ui.theme.DialerGreen
import kotlinx.coroutines.CoroutineScope

/**
 * Card content for one vault item: selection marker (multi-select only), type icon,
 * file name with size and backup badge, and the item actions (outside multi-select).
 */
@Composable
internal fun ColumnScope.CategoryItemContent(
    isMultiSelectMode :Boolean,
    isSelected :Boolean,
    themeColor :Color,
    mediaType :MediaType,
    item :VaultItem,
    securityManager :VaultSecurityManager,
    exportLauncher :ManagedActivityResultLauncher<String,Uri?>,
    scope :CoroutineScope,
    repository :VaultRepository,
    hasAlbumSupport :Boolean,
    context :Context,
    selectedItemForExport :MutableState<VaultItem?>,
    itemsList :MutableState<List<VaultItem>>,
    albumsList :MutableState<List<VaultAlbum>>,
    activeAlbumFilter :MutableState<String?>,
) {
        // SpaceBetween with a weighted left group keeps the action buttons pinned to the trailing
        // edge however long the file name is.
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ){
            // weight(1f) makes this group take all width the buttons leave, so the ellipsis on the
            // file name starts before the buttons instead of pushing them off the card.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ){
                // The marker shows only in multi-select mode, as a filled green check when
                // selected and an outlined circle in the neutral variant colour otherwise.
                if (isMultiSelectMode) {
                   val leadingCheckIcon = if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked
                    val leadingCheckColor = if (isSelected) DialerGreen else MaterialTheme.colorScheme.onSurfaceVariant
                    Icon(
                        imageVector = leadingCheckIcon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = leadingCheckColor
                    )
                }

                // The 44dp circle fills with themeColor at 15% alpha while the icon inside uses
                // the same colour at full strength, so each category keeps one hue in two shades.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(themeColor.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ){
                    // The icon follows the mediaType parameter, not a field of item. Because the
                    // when is used as a value it must cover every MediaType, so adding a constant
                    // to that enum stops this from compiling until it gets an icon here.
                    val itemIcon = when(mediaType){
                        MediaType.VIDEO -> Icons.Filled.Movie
                        MediaType.AUDIO -> Icons.Filled.Audiotrack
                        MediaType.DOCUMENT -> Icons.Filled.Description
                        MediaType.ARCHIVE -> Icons.Filled.FolderZip
                        MediaType.PHOTO -> Icons.Filled.Image
                    }
                    Icon(
                        imageVector = itemIcon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = themeColor
                    )

                }

                // A single line with an ellipsis keeps every card the same height whatever the
                // file name length.
                Column {
                    Text(
                        text = item.fileName,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Size and backup badge share one line, 8dp apart. The badge reads the item
                    // itself, so its state follows the same item instance as the name.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ){
                        Text(
                            text = item.formattedSize,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        BackupStatusBadge(item = item)
                    }
                }

            }
            // In multi-select the buttons are not composed at all, so the row holds only the
            // marker, icon and text.
            if (!isMultiSelectMode) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The remember block calls exportItemAction during composition and keeps what
                    // it returns as the onClick handler. It is rebuilt only when item,
                    // securityManager or exportLauncher change. selectedItemForExport is not a
                    // key.
                    IconButton(
                        onClick = remember(item, securityManager, exportLauncher) {
                            exportItemAction(item, securityManager, exportLauncher,selectedItemForExport)
                        }
                    ) {
                        Icon(imageVector = Icons.Filled.Download, contentDescription = null)
                    }
                    // itemMenuAction also returns the handler rather than running on click. Its
                    // keys leave out itemsList, albumsList and activeAlbumFilter, so a new holder
                    // passed for any of those alone keeps the earlier handler.
                    IconButton(
                        onClick = remember(scope, repository, item, securityManager, mediaType, hasAlbumSupport, context) {
                            itemMenuAction(
                                scope,
                                repository,
                                item,
                                context,
                                securityManager,
                                mediaType,
                                hasAlbumSupport,
                                itemsList,
                                albumsList,
                                activeAlbumFilter
                            )
                        }
                    ) {
                        // The button that opens the item menu shows a delete icon.
                        Icon(imageVector = Icons.Filled.Delete, contentDescription = null)
                    }
                }
            }
        }
}
