/*
 * Builds the viewer's top app bar by filling three TopAppBar slots with helper composables. The
 * title receives the pager state, the current item and the item list, the navigation icon calls
 * onBack, and the actions receive the current item and the zoom flag. Only the container and title
 * colours are set here: translucent black at alpha 0.75 with white title text.
 */
package com.bramelor.dialervault.ui.vault

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.bramelor.dialervault.data.model.VaultItem

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are marked experimental in Material
 * 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedVisibilityScope.ItemViewerTopBarContent(
    pagerState: PagerState,
    currentItem: VaultItem?,
    itemsList: MutableState<List<VaultItem>>,
    onBack: () -> Unit,
    isCurrentZoomed: MutableState<Boolean>,
) {
    // itemsList and isCurrentZoomed are handed on as MutableState, so the helpers read the current
    // values at composition time.
    TopAppBar(
        title = {
            ItemViewerTopBarTitle(
                pagerState = pagerState,
                currentItem = currentItem,
                itemsList = itemsList
            )
        },
        navigationIcon = {
            ItemViewerNavigationIcon(onBack = onBack)
        },
        actions = {
            ItemViewerTopBarActions(
                currentItem = currentItem,
                isCurrentZoomed = isCurrentZoomed
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Black.copy(alpha = 0.75f),
            titleContentColor = Color.White
        )
    )
}
