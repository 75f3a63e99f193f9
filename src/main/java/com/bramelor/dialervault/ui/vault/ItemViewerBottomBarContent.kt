/*
 * Builds the item viewer's bottom navigation bar: a translucent black NavigationBar that hands its
 * row content to ItemViewerBottomBarItems. Every argument is passed through unchanged. The caller
 * owns the three MutableState flags, and this code only forwards them so the items can raise the
 * delete, unhide and details UI.
 */
package com.bramelor.dialervault.ui.vault

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AnimatedVisibilityScope.ItemViewerBottomBarContent(
    currentItem: VaultItem?,
    coroutineScope: CoroutineScope,
    repository: VaultRepository,
    context: Context,
    showDeleteDialog: MutableState<Boolean>,
    showUnhideDialog: MutableState<Boolean>,
    showDetailsSheet: MutableState<Boolean>,
) {
    // navigationBarsPadding keeps the items above the system navigation area. Alpha 0.85 lets the
    // viewed item show faintly behind the bar.
    NavigationBar(
        modifier = Modifier.navigationBarsPadding(),
        containerColor = Color.Black.copy(alpha = 0.85f),
        contentColor = Color.White,
        tonalElevation = 8.dp
    ) {
        ItemViewerBottomBarItems(
            currentItem = currentItem,
            scope = coroutineScope,
            repository = repository,
            context = context,
            showDeleteDialog = showDeleteDialog,
            showUnhideDialog = showUnhideDialog,
            showDetailsSheet = showDetailsSheet
        )
    }
}
