package com.bramelor.dialervault.data.repository

import com.bramelor.dialervault.data.model.VaultItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VaultRepository {

    /**
     * Every read and write of cachedItems happens under this lock.
     */
    private val mutex = Mutex()
    private val cachedItems = mutableListOf<VaultItem>()

    suspend fun getTrashedCount(): Int = withContext(Dispatchers.IO) {
        mutex.withLock {
            cachedItems.count { it.isTrashed }
        }
    }

    suspend fun moveToTrash(item: VaultItem) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val index = cachedItems.indexOfFirst { it.id == item.id }
            if (index != -1) {
                // Copies the cached entry rather than the argument, so only trash fields change;
                // an unknown id changes nothing and skips the save.
                cachedItems[index] = cachedItems[index].copy(
                    isTrashed = true,
                    trashedAt = System.currentTimeMillis()
                )
                saveMetadata()
            }
        }
    }
    
    suspend fun batchMoveToTrash(items: List<VaultItem>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val idsToTrash = items.map { it.id }.toSet()
            // One timestamp for the whole batch, so items trashed together share trashedAt.
            val now = System.currentTimeMillis()
            for (i in cachedItems.indices) {
                if (cachedItems[i].id in idsToTrash) {
                    cachedItems[i] = cachedItems[i].copy(
                        isTrashed = true,
                        trashedAt = now
                    )
                }
            }
            saveMetadata()
        }
    }

    suspend fun restoreFromTrash(item: VaultItem) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val index = cachedItems.indexOfFirst { it.id == item.id }
            if (index != -1) {
                // trashedAt is non-null only while an item is trashed.
                cachedItems[index] = cachedItems[index].copy(
                    isTrashed = false,
                    trashedAt = null
                )
                saveMetadata()
            }
        }
    }
}
