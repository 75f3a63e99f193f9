package com.bramelor.dialervault.data.repository

import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every read takes the mutex, so anything else touching cachedItems has to hold the same mutex.
 */
class VaultRepository(
    private val context: Context,
    private val mutex: Mutex,
    private val cachedItems: MutableList<VaultItem>
) {

    /**
     * Returns a new filtered list, so callers get a snapshot that is unaffected by later changes
     * to the cache.
     */
    suspend fun getAllNonTrashedItems(): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            cachedItems.filter { !it.isTrashed }
        }
    }

    suspend fun getTotalStorageBytes(): Long = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Trashed items are not counted; an empty cache gives 0.
            cachedItems.filter { !it.isTrashed }.sumOf { it.fileSizeBytes }
        }
    }

    suspend fun getItemsByCategory(mediaType: MediaType): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            cachedItems.filter { !it.isTrashed && it.mediaType == mediaType }
        }
    }

    /**
     * Deletes the original of an imported file. Tries the Uri itself, then matching rows of the
     * MediaStore collections (by size, and by header bytes or file name), then common shared-storage
     * folders (by size when known, and by header bytes or, when none are given, file name).
     * Returns a Triple of (Matched MediaStore Uri, actual file name from storage if found, deletion success).
     */
    fun deepDeleteOriginalFile(
        uri: Uri,
        fallbackName: String,
        fileSizeBytes: Long,
        sampleHeaderBytes: ByteArray
    ): Triple<Uri?, String?, Boolean> {
        var matchedMediaStoreUri: Uri? = null
        // Stays fallbackName unless a match supplies a stored name; the last match wins.
        var fileDisplayName: String? = fallbackName
        var deletedSuccessfully = false

        // Each step swallows its own errors so later steps still run. An error escaping the loops
        // ends the remaining steps, and whatever was gathered so far is returned.
        try {
            // 1. Try direct resolver delete first
            try {
                val deletedCount = context.contentResolver.delete(uri, null, null)
                if (deletedCount > 0) {
                    deletedSuccessfully = true
                }
            } catch (e: Exception) {
                // ignore
            }

            // 1.5 If it is a SAF/DocumentsContract Uri, attempt direct document deletion
            if (DocumentsContract.isDocumentUri(context, uri)) {
                try {
                    val deleted = DocumentsContract.deleteDocument(context.contentResolver, uri)
                    if (deleted) {
                        deletedSuccessfully = true
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }

            // 2. Query all media collections to find matching files
            val uris = listOf(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Files.getContentUri("external")
            )

            val projection = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE
            )

            // Restrict search using file size if available
            val selection = if (fileSizeBytes > 0) "${MediaStore.MediaColumns.SIZE} = ?" else null
            val selectionArgs = if (fileSizeBytes > 0) arrayOf(fileSizeBytes.toString()) else null

            try {
                for (collectionUri in uris) {
                    // A failing collection is skipped
                    try {
                        // A null cursor is skipped by the safe call.
                        context.contentResolver.query(
                            collectionUri,
                            projection,
                            selection,
                            selectionArgs,
                            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
                        )?.use { cursor ->
                            val idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                            val dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                            val nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)

                            while (cursor.moveToNext()) {
                                // Column indexes are -1 when the provider lacks the column, so
                                // each value falls back to -1 or null.
                                val rowId = if (idColumn != -1) cursor.getLong(idColumn) else -1L
                                val pathStr = if (dataColumn != -1) cursor.getString(dataColumn) else null
                                val nameStr = if (nameColumn != -1) cursor.getString(nameColumn) else null

                                var isMatch = false

                                // Check the file behind the row's data path
                                if (!pathStr.isNullOrEmpty()) {
                                    val targetFile = File(pathStr)
                                    if (targetFile.exists()) {
                                        // File exists, so let's check if it's our file
                                        if (sampleHeaderBytes.isNotEmpty()) {
                                            isMatch = isFileContentMatch(targetFile, sampleHeaderBytes)
                                        } else if (nameStr == fallbackName) {
                                            isMatch = true
                                        }

                                        if (isMatch) {
                                            if (!nameStr.isNullOrBlank()) {
                                                fileDisplayName = nameStr
                                            }
                                            // deletedSuccessfully is only ever set, never reset:
                                            // true means at least one step deleted something.
                                            if (targetFile.delete()) {
                                                deletedSuccessfully = true
                                                // Rescanning the removed path lets the media index
                                                // drop its stale entry.
                                                MediaScannerConnection.scanFile(context, arrayOf(pathStr), null, null)
                                            }
                                        }
                                    }
                                }

                                // If matched and it has a row ID in MediaStore, delete it from the MediaStore provider
                                if (isMatch && rowId != -1L) {
                                    val originalRowUri = ContentUris.withAppendedId(collectionUri, rowId)
                                    matchedMediaStoreUri = originalRowUri
                                    try {
                                        context.contentResolver.delete(originalRowUri, null, null)
                                    } catch (e: Exception) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // ignore
                    }
                }

                // 3. Scan common shared-storage folders for files of the same size or name
                val sharedStorage = android.os.Environment.getExternalStorageDirectory()
                val targetFolders = listOf(
                    java.io.File(sharedStorage, "DCIM/Camera"),
                    java.io.File(sharedStorage, "DCIM"),
                    java.io.File(sharedStorage, "Pictures/Screenshots"),
                    java.io.File(sharedStorage, "Pictures"),
                    java.io.File(sharedStorage, "Download"),
                    java.io.File(sharedStorage, "Documents"),
                    java.io.File(sharedStorage, "Movies"),
                    java.io.File(sharedStorage, "Music"),
                    java.io.File(sharedStorage, "WhatsApp/Media/WhatsApp Images"),
                    java.io.File(sharedStorage, "WhatsApp/Media/WhatsApp Video"),
                    java.io.File(sharedStorage, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images"),
                    java.io.File(sharedStorage, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video")
                )

                for (folder in targetFolders) {
                    if (folder.exists() && folder.isDirectory) {
                        // Only direct children are checked, not subfolders, which is why DCIM and
                        // DCIM/Camera are both listed. listFiles returns null for an unreadable
                        // folder, which is skipped.
                        folder.listFiles()?.forEach { file ->
                            if (file.isFile) {
                                // Match by size or identical file name
                                if (file.length() == fileSizeBytes || file.name == fallbackName) {
                                    // A known size has to match, and the content has to match the header
                                    // bytes or, when none are given, the file name has to match
                                    val sizeConsistent = fileSizeBytes <= 0 || file.length() == fileSizeBytes
                                    val contentConfirmed = if (sampleHeaderBytes.isNotEmpty()) {
                                        isFileContentMatch(file, sampleHeaderBytes)
                                    } else {
                                        file.name == fallbackName
                                    }
                                    if (sizeConsistent && contentConfirmed) {
                                        fileDisplayName = file.name
                                        val filePath = file.absolutePath
                                        if (file.delete()) {
                                            deletedSuccessfully = true
                                            MediaScannerConnection.scanFile(context, arrayOf(filePath), null, null)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs last, so a file already deleted by a scan above no longer exists and leaves
                // the name unchanged.
                if (uri.scheme == "file" && uri.path != null) {
                    val direct = java.io.File(uri.path!!)
                    if (direct.exists()) {
                        fileDisplayName = direct.name
                        val directPath = direct.absolutePath
                        if (direct.delete()) {
                            deletedSuccessfully = true
                            MediaScannerConnection.scanFile(context, arrayOf(directPath), null, null)
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The first value is null when no MediaStore row matched.
        return Triple(matchedMediaStoreUri, fileDisplayName, deletedSuccessfully)
    }

    /**
     * Imports the given files into the vault, emitting progress events on the IO dispatcher.
     */
    fun importFiles(
        uris: List<Uri>,
        forcedMediaType: MediaType? = null,
        targetAlbum: String? = null
    ): Flow<ImportProgressEvent> = flow {

    }.flowOn(Dispatchers.IO)
}
