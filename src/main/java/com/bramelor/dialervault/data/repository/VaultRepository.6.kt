package com.bramelor.dialervault.data.repository

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.security.crypto.EncryptedFile
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultItem
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VaultRepository(private val context: Context) {

    /**
     * Guards cachedItems, the saved metadata and the vault files. Kotlin's Mutex is not reentrant,
     * so no locked block may call another locked method.
     */
    private val mutex = Mutex()
    private val cachedItems = mutableListOf<VaultItem>()

    suspend fun permanentlyDelete(item: VaultItem) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val encFile = File(vaultFilesDir, "enc_${item.id}.bin")
            if (encFile.exists()) {
                try {
                    // Overwrite the file contents with zeros once before deleting it
                    val size = encFile.length()
                    if (size > 0) {
                        // "rws" mode writes each change straight to the storage device, so the
                        // zeros land before the file is deleted.
                        RandomAccessFile(encFile, "rws").use { raf ->
                            val zeros = ByteArray(1024)
                            var remaining = size
                            while (remaining > 0) {
                                // The chunk is at most 1024, so toInt cannot overflow; a 2500-byte
                                // file is written as 1024, 1024 and 452 bytes.
                                val toWrite = minOf(remaining, zeros.size.toLong()).toInt()
                                raf.write(zeros, 0, toWrite)
                                remaining -= toWrite
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Ignore overwrite errors, still delete below
                }
                // Runs even when the overwrite failed, so the file is always removed.
                encFile.delete()
            }
            // The entry is dropped even if its file was already missing.
            cachedItems.removeAll { it.id == item.id }
            saveMetadata()
        }
    }

    suspend fun emptyTrash() = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Takes a copy of the trashed items before any are removed from the list.
            val trashedItems = cachedItems.filter { it.isTrashed }
            for (item in trashedItems) {
                val encFile = File(vaultFilesDir, "enc_${item.id}.bin")
                if (encFile.exists()) {
                    encFile.delete()
                }
            }
            cachedItems.removeAll { it.isTrashed }
            saveMetadata()
        }
    }

    suspend fun getDecryptedBytes(item: VaultItem): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val encFile = File(vaultFilesDir, "enc_${item.id}.bin")
            // A missing file and a failed decryption both return null.
            if (!encFile.exists()) return@withContext null
            val encryptedFile = EncryptedFile.Builder(
                context,
                encFile,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()

            encryptedFile.openFileInput().use { input ->
                input.readBytes()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun exportItem(item: VaultItem, destinationUri: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            val bytes = getDecryptedBytes(item) ?: return@withContext false
            val outputStream = context.contentResolver.openOutputStream(destinationUri)
            outputStream?.use { stream ->
                stream.write(bytes)
                stream.flush()
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    suspend fun unhideItem(item: VaultItem): Boolean = withContext(Dispatchers.IO) {
        try {
            val bytes = getDecryptedBytes(item) ?: return@withContext false
            
            // Determine public external storage folder based on item type
            val baseDir = Environment.getExternalStorageDirectory()
            val targetDir = when (item.mediaType) {
                MediaType.PHOTO -> File(baseDir, "DCIM/Restored")
                MediaType.VIDEO -> File(baseDir, "DCIM/Restored")
                MediaType.AUDIO -> File(baseDir, "Music/Restored")
                MediaType.DOCUMENT -> File(baseDir, "Documents/Restored")
                MediaType.ARCHIVE -> File(baseDir, "Download/Restored")
            }

            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }

            val destinationFile = File(targetDir, item.fileName)
            // The trailing separator stops a sibling folder such as "Restored2" from passing the
            // prefix test; names that use ".." to leave targetDir are rejected.
            val targetPath = targetDir.canonicalFile.path + File.separator
            if (!destinationFile.canonicalFile.path.startsWith(targetPath)) {
                return@withContext false
            }
            destinationFile.writeBytes(bytes)

            // Trigger scanner to update the Android public gallery/file indexes immediately
            MediaScannerConnection.scanFile(
                context,
                arrayOf(destinationFile.absolutePath),
                null,
                null
            )

            // Delete internal copy and metadata entry
            permanentlyDelete(item)
            // Called without holding the mutex, because permanentlyDelete takes it.
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
