package com.bramelor.dialervault.data.repository

import android.content.Context
import com.bramelor.dialervault.data.model.VaultItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VaultRepository(
    private val context: Context
) {
    private val mutex = Mutex()
    private val cachedItems = mutableListOf<VaultItem>()

    /**
     * Marks multiple VaultItems as backed up in one locked pass.
     * Metadata is saved only if at least one item changed.
     */
    suspend fun markItemsBackedUp(itemIds: Collection<String>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            var modified = false
            for (i in cachedItems.indices) {
                val item = cachedItems[i]
                if (itemIds.contains(item.id) && !item.isBackedUp) {
                    cachedItems[i] = item.copy(isBackedUp = true)
                    modified = true
                }
            }
            // Items already backed up are skipped, so repeating a call with the same ids writes
            // nothing.
            if (modified) {
                // Saving while still holding the lock keeps the stored metadata in step with the
                // list other callers read.
                saveMetadata()
            }
        }
    }

    suspend fun getBackupStats(): VaultBackupStats = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Trashed items are left out of every count, so backedUpItems plus pendingItems always
            // equals totalItems.
            val activeItems = cachedItems.filter { !it.isTrashed }
            val backedUp = activeItems.filter { it.isBackedUp }
            val pending = activeItems.filter { !it.isBackedUp }

            VaultBackupStats(
                totalItems = activeItems.size,
                backedUpItems = backedUp.size,
                pendingItems = pending.size,
                totalBytes = activeItems.sumOf { it.fileSizeBytes },
                backedUpBytes = backedUp.sumOf { it.fileSizeBytes },
                pendingBytes = pending.sumOf { it.fileSizeBytes }
            )
        }
    }

    suspend fun getBackedUpItems(): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // filter builds a new list, so later edits under the lock do not change what the
            // caller holds.
            cachedItems.filter { !it.isTrashed && it.isBackedUp }
        }
    }

    suspend fun getPendingBackupItems(): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            cachedItems.filter { !it.isTrashed && !it.isBackedUp }
        }
    }

    suspend fun getItemsByIds(ids: Collection<String>): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Unlike the other lookups, this one also returns trashed items.
            cachedItems.filter { it.id in ids }
        }
    }

    /**
     * No lock is taken here, because this lookup reads only the file system.
     */
    fun getEncryptedFile(item: VaultItem): File {
        // Try standard filename prefix format first: "enc_" + item.id + ".bin"
        val fileInVaultDir = File(vaultFilesDir, "enc_${item.id}.bin")
        if (fileInVaultDir.exists()) return fileInVaultDir

        // Try alternative path inside "vault_files" folder
        val oldVaultDir = File(context.filesDir, "vault_files")
        val fileInOldDir = File(oldVaultDir, "enc_${item.id}.bin")
        if (fileInOldDir.exists()) return fileInOldDir

        // Try the file directly inside the root app files directory
        val fileInRootDir = File(context.filesDir, "enc_${item.id}.bin")
        if (fileInRootDir.exists()) return fileInRootDir

        // If no location has the file, the current vault path is returned anyway, so callers must
        // not assume the file exists.
        return fileInVaultDir
    }

    /**
     * Returns the metadata file if it exists, otherwise the backup metadata file if that exists,
     * otherwise the metadata file path.
     */
    fun getActiveIndexFile(): File {
        if (metadataFile.exists()) return metadataFile
        if (backupMetadataFile.exists()) return backupMetadataFile
        return metadataFile
    }

    companion object
}
