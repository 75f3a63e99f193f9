/*
 * Renders a list row as a full-width card whose click moves the currently selected vault items.
 * The class is built with the screen's shared MutableState holders and services. Its composable
 * invoke wraps CategoryDetailCardContent in the card. On a click, the selected items are picked
 * out of itemsList, and CategoryDetailMoveSelected then runs in a coroutine on scope with the same
 * holders, so it can change the dialog flag, the selection and the lists.
 */
package com.bramelor.dialervault.ui.vault

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultAlbum
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Item content for the category detail screen.
 *
 * The outer [Card] surface is defined here; the inner content lives in
 * [CategoryDetailCardContent].
 */
internal class CategoryDetailItemContent(
    private val scope: CoroutineScope,
    private val repository: VaultRepository,
    private val securityManager: VaultSecurityManager,
    private val mediaType: MediaType,
    private val hasAlbumSupport: Boolean,
    private val context: Context,
    private val itemsList: MutableState<List<VaultItem>>,
    private val selectedIds: MutableState<Set<String>>,
    private val showMoveToAlbumDialog: MutableState<Boolean>,
    private val albumsList: MutableState<List<VaultAlbum>>,
    private val activeAlbumFilter: MutableState<String?>,
    private val themeColor: Long
) {
    /**
     * Declared as an operator extension on LazyItemScope, so an instance can be called like a
     * function inside a LazyColumn item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The remember keys list only the plain constructor values. The MutableState fields are
        // read through .value when the card is clicked, so later item or selection changes reach
        // the callback without rebuilding it.
        val onMoveToAlbum: () -> Unit = remember(scope, repository, securityManager, mediaType, hasAlbumSupport, context) {
            {
                // The selection is resolved before the launch. With items a, b and c and only b
                // selected, the coroutine gets [b] even if the selection changes before it runs.
                // An empty selection yields an empty list.
                val currentItems = itemsList.value.filter { selectedIds.value.contains(it.id) }
                scope.launch {
                    CategoryDetailMoveSelected(
                        repository = repository,
                        selectedItems = currentItems,
                        context = context,
                        showMoveToAlbumDialog = showMoveToAlbumDialog,
                        selectedIds = selectedIds,
                        scope = scope,
                        securityManager = securityManager,
                        mediaType = mediaType,
                        hasAlbumSupport = hasAlbumSupport,
                        itemsList = itemsList,
                        albumsList = albumsList,
                        activeAlbumFilter = activeAlbumFilter
                    )
                }
            }
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clickable(onClick = onMoveToAlbum),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            CategoryDetailCardContent(themeColor = themeColor)
        }
    }
}
