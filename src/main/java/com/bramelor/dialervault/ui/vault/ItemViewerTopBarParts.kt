/*
 * Top bar pieces for the item viewer: a title, a back button and a zoom action. None of them holds
 * state of its own. The title reads the pager state and the shared item list, and the zoom action
 * flips the same flag that the viewer's pages and swipe lock read.
 */
package com.bramelor.dialervault.ui.vault

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultItem

/**
 * File name of the item in view and its place in the pager, "n / total".
 */
@Composable
internal fun ItemViewerTopBarTitle(
    pagerState: PagerState,
    currentItem: VaultItem?,
    itemsList: MutableState<List<VaultItem>>
) {
    Column {
        // An empty string when no item is in view, as happens for a moment when the pager index
        // points past the end of a shortened list.
        Text(
            text = currentItem?.fileName ?: "",
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = "${pagerState.currentPage + 1} / ${itemsList.value.size}",
            style = MaterialTheme.typography.bodySmall,
            color = Color.White.copy(alpha = 0.7f)
        )
    }
}

@Composable
internal fun ItemViewerNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
}

/**
 * A photo gets the zoom toggle; other items have no top bar actions.
 */
@Composable
internal fun ItemViewerTopBarActions(
    currentItem: VaultItem?,
    isCurrentZoomed: MutableState<Boolean>
) {
    // A null item is not equal to PHOTO, so no action is drawn for it.
    if (currentItem?.mediaType == MediaType.PHOTO) {
        // Has the same effect as a double tap on the photo. The viewer clears the flag again on
        // each page change.
        IconButton(onClick = { isCurrentZoomed.value = !isCurrentZoomed.value }) {
            Icon(
                imageVector = if (isCurrentZoomed.value) Icons.Filled.ZoomOut else Icons.Filled.ZoomIn,
                contentDescription = if (isCurrentZoomed.value) "Zoom out" else "Zoom in",
                tint = Color.White
            )
        }
    }
}
