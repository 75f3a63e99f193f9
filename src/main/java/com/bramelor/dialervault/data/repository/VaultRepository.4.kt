package com.bramelor.dialervault.data.repository

import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VaultRepository {
    /**
     * Guards cachedItems and customAlbums; every read and write takes this lock.
     */
    private val mutex = Mutex()

    // In-memory list of vault items
    private val cachedItems = mutableListOf<VaultItem>()

    // Custom albums created by user in each category
    private val customAlbums = mutableMapOf<MediaType, MutableSet<String>>() // MediaType -> Album names
    // ─── Album / Move Operations ─────────────────────────────────────────────

    suspend fun moveToAlbum(items: List<VaultItem>, targetAlbum: String?) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val itemIds = items.map { it.id }.toSet()
            // A null target is stored as "Default Album", and that name is never added to
            // customAlbums.
            val effectiveTarget = targetAlbum ?: "Default Album"
            
            // Remember the custom album under the media type of the first moved item
            if (effectiveTarget != "Default Album" && items.isNotEmpty()) {
                // The album is recorded only under the first item's media type, even when the
                // moved items are of mixed types.
                val cat = items.first().mediaType
                customAlbums.getOrPut(cat) { mutableSetOf() }.add(effectiveTarget)
            }

            for (i in cachedItems.indices) {
                if (itemIds.contains(cachedItems[i].id)) {
                    cachedItems[i] = cachedItems[i].copy(albumName = effectiveTarget)
                }
            }
            // Runs while the lock is held, so no other call can change the list before it
            // completes.
            saveMetadata()
        }
    }

    // ─── Trash Operations ────────────────────────────────────────────────────

    suspend fun getTrashedItems(): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Highest id comes first.
            cachedItems.filter { it.isTrashed }.sortedByDescending { it.id }
        }
    }

    suspend fun getCategoryCounts(): Map<MediaType, Int> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Every MediaType gets an entry, zero when it has no untrashed items.
            MediaType.values().associateWith { type ->
                cachedItems.count { !it.isTrashed && it.mediaType == type }
            }
        }
    }

    suspend fun getCategorySizes(): Map<MediaType, Long> = withContext(Dispatchers.IO) {
        mutex.withLock {
            MediaType.values().associateWith { type ->
                cachedItems
                    .filter { !it.isTrashed && it.mediaType == type }
                    .sumOf { it.fileSizeBytes }
            }
        }
    }

    suspend fun getTotalVaultSizeBytes(): Long = withContext(Dispatchers.IO) {
        mutex.withLock {
            cachedItems.filter { !it.isTrashed }.sumOf { it.fileSizeBytes }
        }
    }
}
