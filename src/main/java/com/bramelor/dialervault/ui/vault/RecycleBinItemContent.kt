/*
 * Draws one trashed vault item as a card row: a trash badge, the file name with its type and size,
 * then restore and shred buttons. Restore starts a coroutine on the caller's scope. That coroutine
 * calls the repository's unhideItem, then reloads the trashed list into the caller's state. Shred
 * deletes nothing here. It only stores the item in caller-owned state for other code to act on.
 */
package com.bramelor.dialervault.ui.vault

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import com.bramelor.dialervault.ui.theme.categoryTrashColor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a ColumnScope extension, this can only be called inside a Column's content. trashedList and
 * itemToShred belong to the caller, and this card only writes to them.
 */
@Composable
internal fun ColumnScope.RecycleBinItemCard(
    item: VaultItem,
    scope: CoroutineScope,
    repository: VaultRepository,
    securityManager: VaultSecurityManager,
    context: Context,
    trashedList: MutableState<List<VaultItem>>,
    itemToShred: MutableState<VaultItem?>,
) {
    // SpaceBetween pushes the info block to the left edge and the buttons to the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives this block only the width left over after the fixed-size buttons and
        // the 8dp spacer. A long name therefore shrinks the block instead of pushing the buttons
        // off the row.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The badge is clipped and bordered with the same 14dp shape. Its fill uses 0.14 alpha
            // and its border 0.28 alpha, so the edge shows slightly stronger than the fill.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(categoryTrashColor.copy(alpha = 0.14f))
                    .border(1.dp, categoryTrashColor.copy(alpha = 0.28f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The content description is null because the file name beside the icon carries
                // the meaning.
                Icon(
                    Icons.Default.DeleteSweep,
                    null,
                    Modifier.size(22.dp),
                    tint = categoryTrashColor,
                )
            }
            // This weight gives the text column the width left after the 44dp badge and the 12dp
            // gap. That bound is what lets the ellipsis below cut long names.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A single line with an ellipsis keeps every card the same height, whatever the
                // name length.
                Text(
                    item.fileName,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.height(2.dp))
                // The media type's display name and the formatted size are joined by a bullet.
                Text(
                    "${item.mediaType.displayName} • ${item.formattedSize}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // This keeps at least 8dp between the text and the buttons, even when SpaceBetween has no
        // spare width to share.
        Spacer(Modifier.width(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The coroutine runs on the caller's scope, so cancelling that scope also stops a
            // pending restore.
            IconButton(
                onClick = {
                    scope.launch {
                        // unhideItem writes the decrypted file to public storage and only then
                        // deletes the vault copy, so a restored file leaves the vault entirely; if
                        // it fails, the item stays in the trash.
                        repository.unhideItem(item)
                        // This line runs only after unhideItem returns normally; if it throws, the
                        // reload is skipped. The list is refetched from the repository rather than
                        // edited locally. Assigning the MutableState recomposes every reader of
                        // the list.
                        trashedList.value = repository.getTrashedItems()
                    }
                },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    Icons.Default.Restore,
                    "Restore",
                    Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // No deletion happens here. The click only stores this item in itemToShred, and any
            // confirmation or shredding is left to code that observes it.
            IconButton(
                onClick = { itemToShred.value = item },
                modifier = Modifier.size(36.dp),
            ) {
                // The red tint at 0.85 alpha sets this button apart from restore's primary color.
                Icon(
                    Icons.Default.DeleteForever,
                    "Shred",
                    Modifier.size(18.dp),
                    tint = Color.Red.copy(alpha = 0.85f),
                )
            }
        }
    }
}
