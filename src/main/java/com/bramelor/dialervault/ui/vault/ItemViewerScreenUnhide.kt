/*
 * Unhides the viewed vault item through the repository, then removes it from the shared item list
 * and either keeps the pager on a valid page or calls onDeleted when no items remain. isOperating
 * is true only during the repository call, and a Toast reports the outcome.
 */
package com.bramelor.dialervault.ui.vault

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository

internal suspend fun unhideAndRestore(
    repository: VaultRepository,
    currentItem: VaultItem,
    context: Context,
    onDeleted: () -> Unit,
    pagerState: PagerState,
    isOperating: MutableState<Boolean>,
    itemsList: MutableState<List<VaultItem>>
) {
    setOperating(isOperating, true)
    val success = repository.unhideItem(currentItem)
    setOperating(isOperating, false)

    if (success) {
        // Removes every entry that shares the item's id.
        val remaining = getItemsList(itemsList).filter { item -> item.id != currentItem.id }
        setItemsList(itemsList, remaining)
        Toast.makeText(context, "File unlocked and restored to Gallery!", Toast.LENGTH_LONG).show()
        if (remaining.isEmpty()) onDeleted()
        else {
            // Clamps the old index to the shorter list: currentPage 3 with 3 items left scrolls to
            // page 2.
            pagerState.scrollToPage(pagerState.currentPage.coerceIn(0, remaining.size - 1))
        }
    } else {
        Toast.makeText(context, "Failed to unlock file", Toast.LENGTH_SHORT).show()
    }
}

private fun setOperating(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getItemsList(state: MutableState<List<VaultItem>>): List<VaultItem> = state.value

private fun setItemsList(state: MutableState<List<VaultItem>>, value: List<VaultItem>) { state.value = value }
