/*
 * Keeps the vault's item index and custom album names in memory, loads them from a JSON file at
 * construction, and rewrites the whole file after every change. An import streams each content Uri
 * into its own encrypted file named enc_<id>.bin in the vault directory and caches a thumbnail. It
 * then tries to delete the source, and any MediaStore rows it could not delete are collected into
 * one delete request at the end. Each suspend method that reads or changes cachedItems or
 * customAlbums does so while holding one coroutine Mutex, and the changing ones call saveMetadata
 * under that lock. loadMetadata runs without the lock. Export, share, playback and thumbnails all
 * go through getDecryptedBytes, which loads the whole decrypted file into memory.
 */
package com.bramelor.dialervault.data.repository

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.LruCache
import androidx.core.content.FileProvider
import androidx.security.crypto.EncryptedFile
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultAlbum
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.security.SecurityUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coordinates vault media file operations:
 * - Keeps vault files in a hidden storage directory.
 * - Saves metadata/indices in a hidden plain JSON file, with a backup copy in internal app storage.
 * - Supports custom user-defined albums per media type.
 */
class VaultRepository(private val context: Context) {

    companion object {
        /**
         * Imports without a target album and items moved out of a deleted album get this name.
         * Reads also treat a null album name and the literal "Default" as this album.
         */
        const val DEFAULT_ALBUM_NAME = "Default Album"
    }

    // In-memory thumbnail cache keyed by item id
    private val thumbnailCache = LruCache<String, Bitmap>(100)

    /**
     * Reads only the memory cache and gives null on a miss. The disk thumbnails are read only by
     * getVideoThumbnail and getPhotoThumbnail.
     */
    fun getCachedThumbnail(itemId: String): Bitmap? = thumbnailCache.get(itemId)

    /**
     * Writes into the same cache that imports and the thumbnail getters fill. LruCache counts
     * entries here, so the 100-entry limit is 100 bitmaps whatever their pixel size.
     */
    fun putThumbnailInCache(itemId: String, bitmap: Bitmap) {
        thumbnailCache.put(itemId, bitmap)
    }

    /**
     * Built on first use by an import or a decryption, not when the repository is constructed.
     */
    private val masterKey by lazy { SecurityUtils.getMasterKey(context) }

    /**
     * Guards cachedItems and customAlbums. A kotlinx Mutex is not reentrant, so code holding it
     * may call saveMetadata, which does not lock, but must not call another public method that
     * locks.
     */
    private val mutex = Mutex()

    /**
     * Internal synchronous index tracker representing the metadata state
     */
    private val cachedItems = mutableListOf<VaultItem>()

    // User-defined folders mapping
    private val customAlbums = mutableMapOf<MediaType, MutableSet<String>>()

    /**
     * Runs disk I/O on the constructing thread, because the metadata file path goes through
     * getVaultFilesDir, which may create directories.
     */
    init {
        // Load metadata synchronously during init
        loadMetadata()
    }

    /**
     * Recomputed on every call, including every metadataFile access and every encrypted-file path.
     * The order tried is a hidden folder in the shared storage root, then a folder of the same
     * name in app-specific external storage, then one in internal filesDir. An existing root
     * folder is returned without further checks.
     */
    fun getVaultFilesDir(): File {
        val externalDir = Environment.getExternalStorageDirectory()
        val hiddenDirName = ".Operanphone"
        var dir = File(externalDir, hiddenDirName)
        
        try {
            if (!dir.exists()) {
                // mkdirs returns false when the folder cannot be created, for example without
                // storage permission, and that is the only case that triggers the fallback.
                val wasCreated = dir.mkdirs()
                if (!wasCreated) {
                    // Fallback 1: App-specific external directory, else internal storage
                    dir = context.getExternalFilesDir(null)?.let { File(it, hiddenDirName) }
                        ?: File(context.filesDir, hiddenDirName)
                    // The fallback folder's mkdirs result is not checked, so the path is returned
                    // even if it could not be created.
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                }
            }
        } catch (e: Exception) {
            // Fallback 2: Internal Sandbox
            dir = File(context.filesDir, hiddenDirName)
            // Reached when a call above throws, for example a SecurityException from exists or
            // mkdirs on shared storage.
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }

        // Ensure .nomedia exists to hide media files from gallery apps
        try {
            // The .nomedia marker goes into whichever folder was chosen, and a failure to create
            // it does not stop the method.
            val nomediaFile = File(dir, ".nomedia")
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile()
            }
        } catch (e: Exception) {
            // ignore
        }

        // Callers get a path, not a guarantee that the folder exists.
        return dir
    }

    /**
     * Follows getVaultFilesDir, so the primary index moves with the vault folder.
     */
    private val metadataFile: File
        get() = File(getVaultFilesDir(), "vault_index.json")

    /**
     * Internal copy with the same file name. It is written on every save and read only when the
     * primary file is missing.
     */
    private val backupMetadataFile: File
        get() = File(context.filesDir, "vault_index.json")

    // Also reloads the index after a cloud restore has replaced it on disk
    fun loadMetadata() {
        // Fallback to backupMetadataFile if the primary file hasn't been created yet
        val sourceFile = when {
            // The primary file wins whenever it exists. The backup is never compared with it for
            // freshness.
            metadataFile.exists() -> metadataFile
            backupMetadataFile.exists() -> backupMetadataFile
            else -> null
        }

        // With no index on disk the in-memory lists are left as they are. That is empty on first
        // run, and the current state on a later reload.
        if (sourceFile == null || !sourceFile.exists()) return

        // Any parse error is only printed. The lists are cleared before the loop, so entries read
        // before a bad one stay and the ones after it are dropped.
        try {
            // Read as plain JSON text
            val plainText = sourceFile.readText()
            
            // Allow parsing both the new object format and the legacy list format
            if (plainText.startsWith("{")) {
                // Object format, for example
                // {"items":[{"id":"…","fileName":"a.jpg",…}],"customAlbums":{"PHOTO":["Trips"]}}.
                val jsonObj = JSONObject(plainText)
                // A missing "items" key yields an empty array, so the reload clears every cached
                // item.
                val jsonArr = jsonObj.optJSONArray("items") ?: JSONArray()
                
                cachedItems.clear()
                customAlbums.clear()
                for (i in 0 until jsonArr.length()) {
                    val obj = jsonArr.getJSONObject(i)
                    // A missing mediaType reads as "PHOTO". A name that valueOf rejects, such as
                    // "SLIDE", becomes DOCUMENT on the next line.
                    val typeStr = obj.optString("mediaType", "PHOTO")
                    val mediaType = try {
                        MediaType.valueOf(typeStr)
                    } catch (e: Exception) {
                        MediaType.DOCUMENT
                    }
                    // id and fileName use getString and throw when absent, which ends the whole
                    // load. Every other field has a default. A missing importedAt becomes the load
                    // time, so it changes on each load until a save writes it.
                    val item = VaultItem(
                        id = obj.getString("id"),
                        fileName = obj.getString("fileName"),
                        mediaType = mediaType,
                        mimeType = obj.optString("mimeType", "*/*"),
                        fileSizeBytes = obj.optLong("fileSizeBytes", 0L),
                        importedAt = obj.optLong("importedAt", System.currentTimeMillis()),
                        albumName = if (obj.has("albumName") && !obj.isNull("albumName")) obj.getString("albumName") else null,
                        isTrashed = obj.optBoolean("isTrashed", false),
                        trashedAt = if (obj.has("trashedAt") && !obj.isNull("trashedAt")) obj.getLong("trashedAt") else null,
                        isBackedUp = obj.optBoolean("isBackedUp", false)
                    )
                    cachedItems.add(item)
                }

                // The album map is optional. Each key is handled on its own, so an unknown type
                // name or a non-array value skips only that key, and the set collapses duplicate
                // names.
                val customObj = jsonObj.optJSONObject("customAlbums")
                if (customObj != null) {
                    val keys = customObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        try {
                            val mediaType = MediaType.valueOf(key)
                            val arr = customObj.getJSONArray(key)
                            // Created on demand so a type with no albums has no entry at all.
                            val albums = customAlbums.getOrPut(mediaType) { mutableSetOf() }
                            for (j in 0 until arr.length()) {
                                albums.add(arr.getString(j))
                            }
                        } catch (e: Exception) {
                            // Ignore unknown types
                        }
                    }
                }
            } else {
                // Fallback to legacy plain JSON array
                val jsonArr = JSONArray(plainText)
                // Legacy top-level array. It carries no album list, so customAlbums stays empty
                // and album names come only from the items' albumName fields.
                cachedItems.clear()
                customAlbums.clear()
                // Item fields are mapped exactly as in the object format above.
                for (i in 0 until jsonArr.length()) {
                    val obj = jsonArr.getJSONObject(i)
                    val typeStr = obj.optString("mediaType", "PHOTO")
                    val mediaType = try {
                        MediaType.valueOf(typeStr)
                    } catch (e: Exception) {
                        MediaType.DOCUMENT
                    }
                    val item = VaultItem(
                        id = obj.getString("id"),
                        fileName = obj.getString("fileName"),
                        mediaType = mediaType,
                        mimeType = obj.optString("mimeType", "*/*"),
                        fileSizeBytes = obj.optLong("fileSizeBytes", 0L),
                        importedAt = obj.optLong("importedAt", System.currentTimeMillis()),
                        albumName = if (obj.has("albumName") && !obj.isNull("albumName")) obj.getString("albumName") else null,
                        isTrashed = obj.optBoolean("isTrashed", false),
                        trashedAt = if (obj.has("trashedAt") && !obj.isNull("trashedAt")) obj.getLong("trashedAt") else null,
                        isBackedUp = obj.optBoolean("isBackedUp", false)
                    )
                    cachedItems.add(item)
                }
            }
        } catch (e: Exception) {
            // The failure is not rethrown, so init and callers that reload never learn that the
            // index was unreadable.
            e.printStackTrace()
        }
    }

    /**
     * Callers must hold the mutex, because this method iterates cachedItems without locking. Every
     * call writes the full index, not a diff.
     */
    private suspend fun saveMetadata() = withContext(Dispatchers.IO) {
        try {
            val jsonObj = JSONObject()
            val jsonArr = JSONArray()
            // The list order is kept in the file. Imports insert at index 0, so the file lists the
            // newest first.
            for (item in cachedItems) {
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("fileName", item.fileName)
                    put("mediaType", item.mediaType.name)
                    put("mimeType", item.mimeType)
                    put("fileSizeBytes", item.fileSizeBytes)
                    put("importedAt", item.importedAt)
                    // JSONObject.put with a null value removes the key, so a null albumName or
                    // trashedAt is absent from the file. The loader's has/isNull checks read
                    // absent and JSON null both back as null.
                    put("albumName", item.albumName)
                    put("isTrashed", item.isTrashed)
                    put("trashedAt", item.trashedAt)
                    put("isBackedUp", item.isBackedUp)
                }
                jsonArr.put(obj)
            }
            jsonObj.put("items", jsonArr)

            val customObj = JSONObject()
            for ((type, albums) in customAlbums) {
                val arr = JSONArray()
                for (album in albums) {
                    arr.put(album)
                }
                // The enum name is the key, matching the MediaType.valueOf(key) lookup in
                // loadMetadata.
                customObj.put(type.name, arr)
            }
            jsonObj.put("customAlbums", customObj)

            // The same text goes to both files, so the two copies are identical whenever both
            // writes succeed.
            val content = jsonObj.toString()
            // Save as plain JSON text (swallow disk write exceptions)
            try {
                // A failed primary write is skipped over, and the backup write below is still
                // attempted.
                metadataFile.writeText(content)
            } catch (ex: Exception) {
                // Ignore primary location write failure (e.g. permissions on .Operanphone)
            }
            // Save backup copy to internal app storage
            try {
                // The backup sits in internal storage, so loadMetadata can use it when the primary
                // index is missing.
                backupMetadataFile.writeText(content)
            } catch (ex: Exception) {
                // Ignore backup write failure
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Determine file media category based on mime type or file extension
     */
    fun detectMediaType(mimeType: String?, fileName: String): MediaType {
        // Lower-casing makes both the extension and the MIME checks case-insensitive, for example
        // "IMG.JPG" → PHOTO.
        val nameLower = fileName.lowercase()
        val mimeLower = mimeType?.lowercase() ?: ""

        return when {
            // Photos
            mimeLower.startsWith("image/") ||
            nameLower.endsWith(".jpg") || nameLower.endsWith(".jpeg") ||
            nameLower.endsWith(".png") || nameLower.endsWith(".webp") ||
            nameLower.endsWith(".gif") || nameLower.endsWith(".heic") ||
            nameLower.endsWith(".bmp") -> MediaType.PHOTO

            // Videos
            mimeLower.startsWith("video/") ||
            nameLower.endsWith(".mp4") || nameLower.endsWith(".mkv") ||
            nameLower.endsWith(".mov") || nameLower.endsWith(".avi") ||
            nameLower.endsWith(".3gp") || nameLower.endsWith(".webm") -> MediaType.VIDEO

            // Audio
            mimeLower.startsWith("audio/") ||
            nameLower.endsWith(".mp3") || nameLower.endsWith(".wav") ||
            nameLower.endsWith(".m4a") || nameLower.endsWith(".aac") ||
            nameLower.endsWith(".flac") || nameLower.endsWith(".ogg") -> MediaType.AUDIO

            // Archive
            nameLower.endsWith(".zip") || nameLower.endsWith(".rar") ||
            nameLower.endsWith(".7z") || nameLower.endsWith(".tar") ||
            nameLower.endsWith(".gz") || mimeLower.contains("zip") ||
            mimeLower.contains("compressed") || mimeLower.contains("tar") -> MediaType.ARCHIVE

            // Everything else
            else -> MediaType.DOCUMENT
        }
    }

    /**
     * Helper to fetch the file real display name and size from content URI
     */
    private fun queryFileInfo(uri: Uri): Pair<String, Long> {
        // The default name is used when the provider gives no usable display name. The size stays
        // 0 when the provider reports none.
        var name = "file_" + System.currentTimeMillis()
        var size = 0L
        try {
            // A null cursor or a thrown exception leaves both defaults in place.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                // Only the first row is read.
                if (cursor.moveToFirst()) {
                    if (nameIndex != -1) {
                        val queryName = cursor.getString(nameIndex)
                        // A blank display name keeps the generated default.
                        if (!queryName.isNullOrBlank()) {
                            name = queryName
                        }
                    }
                    if (sizeIndex != -1) {
                        size = cursor.getLong(sizeIndex)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return name to size
    }

    /**
     * Compares the first sampleBytes.size bytes of the file with the sample. A 500-byte original
     * imported with a 500-byte sample is compared on 500 bytes.
     */
    private fun isFileContentMatch(file: File, sampleBytes: ByteArray): Boolean {
        // A missing or empty file, or an empty sample, never matches, so callers need another test
        // when they have no header bytes.
        if (!file.exists() || file.length() <= 0 || sampleBytes.isEmpty()) return false
        return try {
            file.inputStream().use { stream ->
                val buffer = ByteArray(sampleBytes.size)
                // Only one read call is made, and anything shorter than the sample length counts
                // as no match.
                val readCount = stream.read(buffer)
                readCount == sampleBytes.size && buffer.contentEquals(sampleBytes)
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * filter returns a new list, so the caller can use it after the lock is released.
     */
    suspend fun getAllNonTrashedItems(): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            cachedItems.filter { !it.isTrashed }
        }
    }

    /**
     * Sums the plaintext sizes recorded at import, not the encrypted files' sizes on disk. Trashed
     * items are excluded.
     */
    suspend fun getTotalStorageBytes(): Long = withContext(Dispatchers.IO) {
        mutex.withLock {
            cachedItems.filter { !it.isTrashed }.sumOf { it.fileSizeBytes }
        }
    }

    /**
     * Trashed items of the requested type are excluded.
     */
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
        // Holds the last matched row. A later match overwrites an earlier one, including a match
        // from a later collection.
        var matchedMediaStoreUri: Uri? = null
        // Starts as the provider name and is replaced by the name of any matched row or file.
        var fileDisplayName: String? = fallbackName
        // Becomes true if any stage deletes something. Every stage below still runs after an
        // earlier success.
        var deletedSuccessfully = false

        try {
            // 1. Try direct resolver delete first
            try {
                // Many providers reject delete. A count of 0 or an exception just leaves the flag
                // unchanged.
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
                    // Tried only for document Uris. It can run after the resolver delete above
                    // even if that already succeeded.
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

            // DATA gives a filesystem path, which the matching below needs in order to open and
            // delete the file.
            val projection = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE
            )

            // Restrict search using file size if available
            val selection = if (fileSizeBytes > 0) "${MediaStore.MediaColumns.SIZE} = ?" else null
            // With a known size each collection query is filtered to rows of that exact size, for
            // example SIZE = "2048". With 0 or less every row of every collection is examined.
            val selectionArgs = if (fileSizeBytes > 0) arrayOf(fileSizeBytes.toString()) else null

            // A collection whose query throws is skipped, and the other collections are still
            // searched.
            try {
                for (collectionUri in uris) {
                    // A failing collection is skipped
                    try {
                        // Rows come back newest-modified first, and this order decides which match
                        // is seen last.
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
                                // Missing columns give -1 and null. A row id of -1 means no row
                                // delete, and a null path means no file check.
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
                                            // The scan runs only after a successful delete, so the
                                            // media index drops the removed path.
                                            if (targetFile.delete()) {
                                                deletedSuccessfully = true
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
                val sharedStorage = Environment.getExternalStorageDirectory()
                // listFiles is not recursive, so only direct children of each folder are checked.
                // Listing both DCIM/Camera and DCIM covers files directly in either one.
                val targetFolders = listOf(
                    File(sharedStorage, "DCIM/Camera"),
                    File(sharedStorage, "DCIM"),
                    File(sharedStorage, "Pictures/Screenshots"),
                    File(sharedStorage, "Pictures"),
                    File(sharedStorage, "Download"),
                    File(sharedStorage, "Documents"),
                    File(sharedStorage, "Movies"),
                    File(sharedStorage, "Music"),
                    File(sharedStorage, "WhatsApp/Media/WhatsApp Images"),
                    File(sharedStorage, "WhatsApp/Media/WhatsApp Video"),
                    File(sharedStorage, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images"),
                    File(sharedStorage, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video")
                )

                // A folder that is missing or not a directory is skipped.
                for (folder in targetFolders) {
                    if (folder.exists() && folder.isDirectory) {
                        // listFiles returns null for an unreadable folder, which is skipped.
                        folder.listFiles()?.forEach { file ->
                            if (file.isFile) {
                                // Match by size or identical file name
                                if (file.length() == fileSizeBytes || file.name == fallbackName) {
                                    // A known size has to match, and the content has to match the header
                                    // bytes or, when none are given, the file name has to match
                                    val sizeConsistent = fileSizeBytes <= 0 || file.length() == fileSizeBytes
                                    // Example with a size of 4096 and a non-empty sample: a
                                    // 4096-byte file with the same first bytes is deleted, and a
                                    // same-named 9000-byte file fails the size test. With a size
                                    // of 0 and no sample, only a same-named file is deleted.
                                    val contentConfirmed = if (sampleHeaderBytes.isNotEmpty()) {
                                        isFileContentMatch(file, sampleHeaderBytes)
                                    } else {
                                        file.name == fallbackName
                                    }
                                    // Both a consistent size and confirmed content are needed
                                    // before a file is deleted.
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

                if (uri.scheme == "file" && uri.path != null) {
                    val direct = File(uri.path!!)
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
                // Catches failures from stages 2 and 3. The outer catch covers the rest, and
                // either way the current result is returned.
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The result is a Triple of the matched row (or null), the name used, and whether any
        // deletion succeeded.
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
        // Rows that could not be deleted directly are collected so that the user is asked only
        // once, after the loop.
        val deferredDeleteUris = mutableListOf<Uri>()

        // The same name is checked before recording a custom album, so the default album is never
        // added to customAlbums.
        val activeAlbumName = targetAlbum ?: DEFAULT_ALBUM_NAME

        // Counts only fully imported files, so progress can end below the total, for example 2 of
        // 3.
        var successCount = 0
        val totalToImport = uris.size

        // Each Uri is handled on its own. An exception drops that file without emitting an event
        // and goes on to the next one.
        for (uri in uris) {
            try {
                // The provider size is ignored. The true size is counted while streaming.
                val (originalName, _) = queryFileInfo(uri)
            
                val mimeType = context.contentResolver.getType(uri) ?: "*/*"
                // A forced type overrides detection completely.
                val mediaType = forcedMediaType ?: detectMediaType(mimeType, originalName)
                // One random id names the encrypted file, both thumbnail files and the cache
                // entry.
                val newId = UUID.randomUUID().toString()
            
                // Stream the file from the content provider to an encrypted file on disk,
                // keeping the first 1KB in memory as a sample of the original.
                val encryptedFile = File(getVaultFilesDir(), "enc_$newId.bin")

                // An unreadable Uri is skipped silently, before any vault file has been written
                // for it.
                val inputStream = context.contentResolver.openInputStream(uri) ?: continue

                var sizeBytes = 0L
                val signatureBuffer = ByteArrayOutputStream()
            
                // Encrypt the file on disk
                val encryptedStream = EncryptedFile.Builder(
                    context,
                    encryptedFile,
                    masterKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                ).build()

                // EncryptedFile refuses to open output over an existing file. The fresh UUID name
                // avoids that.
                encryptedStream.openFileOutput().use { fos ->
                    val buffer = ByteArray(8192)
                    inputStream.use { input ->
                        var bytes = input.read(buffer)
                        while (bytes != -1) {
                            // Keeps the first 1024 bytes across reads. An 8192-byte first read
                            // copies 1024 bytes and later reads copy none, while a 300-byte file
                            // gives a 300-byte sample.
                            if (signatureBuffer.size() < 1024) {
                                val remaining = 1024 - signatureBuffer.size()
                                signatureBuffer.write(buffer, 0, minOf(bytes, remaining))
                            }
                            fos.write(buffer, 0, bytes)
                            // Plaintext size, used for fileSizeBytes and for size matching when
                            // the original is deleted.
                            sizeBytes += bytes
                            bytes = input.read(buffer)
                        }
                    }
                }
                val headerSignature = signatureBuffer.toByteArray()
            
                var firstFrame: Bitmap? = null
                // The thumbnail is read from the source Uri, so this block has to run before
                // deepDeleteOriginalFile removes the original.
                if (mediaType == MediaType.VIDEO) {
                    // Grab a single preview frame from the source video and cache it as a thumbnail
                    try {
                        val retriever = MediaMetadataRetriever()
                        retriever.setDataSource(context, uri)
                        // A negative time lets the retriever pick a representative frame. The
                        // scaled variant exists from API 27 and fits the frame within 320×320
                        // keeping the aspect ratio.
                        firstFrame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            retriever.getScaledFrameAtTime(-1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 320)
                        } else {
                            retriever.frameAtTime
                        }
                        retriever.release()
                    
                        if (firstFrame != null) {
                            // Same folder and file name that getVideoThumbnail reads, so later
                            // lookups hit the disk copy.
                            val thumbDir = File(context.cacheDir, "video_thumbs")
                            if (!thumbDir.exists()) thumbDir.mkdirs()
                            val thumbFile = File(thumbDir, "thumb_$newId.jpg")
                            thumbFile.outputStream().use { out -> 
                                firstFrame.compress(Bitmap.CompressFormat.JPEG, 85, out) 
                            }
                            thumbnailCache.put(newId, firstFrame)
                        }
                    } catch(e: Exception) { e.printStackTrace() }
                } else if (mediaType == MediaType.PHOTO) {
                    // Generate a downsampled bitmap thumbnail and cache it
                    try {
                        // The first stream is used up by the bounds-only decode, so the Uri is
                        // opened a second time below for the real decode.
                        context.contentResolver.openInputStream(uri)?.use { stream ->
                            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeStream(stream, null, options)
                        
                            var inSampleSize = 1
                            val reqWidth = 360
                            val reqHeight = 360
                            // Example: 4000×3000 gives halves of 2000×1500. The sample size
                            // doubles while both halves divided by it stay at least 360: 1→2→4→8,
                            // and stops at 8 (250×187), giving about 500×375.
                            if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
                                val halfHeight: Int = options.outHeight / 2
                                val halfWidth: Int = options.outWidth / 2
                                while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                                    inSampleSize *= 2
                                }
                            }
                        
                            context.contentResolver.openInputStream(uri)?.use { stream2 ->
                                val decodeOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
                                val bitmap = BitmapFactory.decodeStream(stream2, null, decodeOptions)
                                if (bitmap != null) {
                                    // Same folder and file name that getPhotoThumbnail reads.
                                    val thumbDir = File(context.cacheDir, "photo_thumbs")
                                    if (!thumbDir.exists()) thumbDir.mkdirs()
                                    val thumbFile = File(thumbDir, "thumb_$newId.jpg")
                                    thumbFile.outputStream().use { out -> 
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out) 
                                    }
                                    thumbnailCache.put(newId, bitmap)
                                }
                            }
                        }
                    } catch(e: Exception) { e.printStackTrace() }
                }
            
                // The plaintext size and header sample let the deletion find copies of this exact
                // file in MediaStore and shared folders.
                val deleteResult = deepDeleteOriginalFile(uri, originalName, sizeBytes, headerSignature)
                val actualOriginalName = deleteResult.second ?: originalName
                // The row is queued only when one matched and no stage deleted anything.
                if (deleteResult.first != null && !deleteResult.third) {
                    deferredDeleteUris.add(deleteResult.first!!)
                }

                val item = VaultItem(
                    id = newId,
                    fileName = actualOriginalName,
                    mediaType = mediaType,
                    mimeType = mimeType,
                    fileSizeBytes = sizeBytes,
                    importedAt = System.currentTimeMillis(),
                    albumName = activeAlbumName
                )
            
                // The lock is held only for the index update. Saving after each file keeps earlier
                // imports recorded if a later one fails.
                mutex.withLock {
                    cachedItems.add(0, item)
                    // A custom album is registered under this file's media type, so it shows in
                    // getAlbums even after its items move.
                    if (activeAlbumName != DEFAULT_ALBUM_NAME) {
                        customAlbums.getOrPut(mediaType) { mutableSetOf() }.add(activeAlbumName)
                    }
                    saveMetadata()
                }
                // The progress event is emitted only after the index is saved.
                successCount++
                emit(ImportProgressEvent(successCount, totalToImport, actualOriginalName))
            } catch (e: Exception) { e.printStackTrace() }
        }
    
        // Request batch deletion of the originals that could not be deleted directly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && deferredDeleteUris.isNotEmpty()) {
            // createDeleteRequest needs API 30. The PendingIntent is handed to the collector to
            // launch, and a failure to build it only means no final event.
            try {
                val pi = MediaStore.createDeleteRequest(context.contentResolver, deferredDeleteUris)
                emit(ImportProgressEvent(totalToImport, totalToImport, "Finalizing...", pendingDeleteIntent = pi))
            } catch (e: Exception) { /* Ignored */ }
        }
    }.flowOn(Dispatchers.IO)

    // A null album name, "Default Album" and "Default" all denote the default album.
    suspend fun getItemsByAlbum(mediaType: MediaType, albumName: String?) = withContext(Dispatchers.IO) {
        // Example: asking for "Default" returns items whose album is null, "Default Album" or
        // "Default". Any other name must match exactly.
        mutex.withLock {
            cachedItems.filter { item ->
                !item.isTrashed && item.mediaType == mediaType && when {
                    albumName == null || albumName == DEFAULT_ALBUM_NAME || albumName == "Default" -> item.albumName == null || item.albumName == DEFAULT_ALBUM_NAME || item.albumName == "Default"
                    else -> item.albumName == albumName
                }
            }
        }
    }

    /**
     * The default album always comes first, even with zero items. Its cover is the first default
     * item in index order.
     */
    suspend fun getAlbums(mediaType: MediaType): List<VaultAlbum> = withContext(Dispatchers.IO) {
        mutex.withLock {
            val allActive = cachedItems.filter { !it.isTrashed && it.mediaType == mediaType }
            val albums = mutableListOf<VaultAlbum>()

            val defaultItems = allActive.filter { it.albumName == null || it.albumName == DEFAULT_ALBUM_NAME || it.albumName == "Default" }
            albums.add(VaultAlbum(DEFAULT_ALBUM_NAME, mediaType, defaultItems.size, defaultItems.firstOrNull()))

            val explicitCustomNames = mutableSetOf<String>()
            // Custom names are the union of names used by non-trashed items and names registered
            // in customAlbums. Registered names without items show with a count of 0 and a null
            // cover.
            allActive.mapNotNull { it.albumName }.filter { it != DEFAULT_ALBUM_NAME && it != "Default" }.forEach { explicitCustomNames.add(it) }
            val manualMetadataSet = customAlbums[mediaType]
            manualMetadataSet?.filter { it != DEFAULT_ALBUM_NAME && it != "Default" }?.forEach { explicitCustomNames.add(it) }

            // Sorted by plain String order, so it is case-sensitive. Example: "Work" registered
            // and "Trips" used gives Default Album, Trips, Work.
            for (name in explicitCustomNames.sorted()) {
                val items = allActive.filter { it.albumName == name }
                albums.add(VaultAlbum(name, mediaType, items.size, items.firstOrNull()))
            }
            return@withLock albums
        }
    }

    /**
     * Adding to a set makes a repeated name a no-op, though the index is still saved.
     */
    suspend fun createAlbum(name: String, mediaType: MediaType) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // The early return goes through withLock's finally, so the lock is released.
                if (name == DEFAULT_ALBUM_NAME || name == "Default") return@withContext
                customAlbums.getOrPut(mediaType) { mutableSetOf() }.add(name)
                saveMetadata()
            }
        }
    }

    /**
     * Both default names are refused, so the default album cannot be deleted.
     */
    suspend fun deleteAlbum(name: String, mediaType: MediaType, deleteItems: Boolean = false) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (name == DEFAULT_ALBUM_NAME || name == "Default") return@withContext
                customAlbums[mediaType]?.remove(name)
                // Index loop so each match can be swapped for its copy in place. Trashed items in
                // the album match too; with deleteItems their trashedAt is reset to now.
                for (i in cachedItems.indices) {
                    // Matches by type and exact name only. Items whose album is null or "Default"
                    // are never affected.
                    if (cachedItems[i].mediaType == mediaType && cachedItems[i].albumName == name) {
                        if (deleteItems) {
                            cachedItems[i] = cachedItems[i].copy(isTrashed = true, trashedAt = System.currentTimeMillis())
                        } else {
                            // The default album name is stored explicitly rather than null.
                            cachedItems[i] = cachedItems[i].copy(albumName = DEFAULT_ALBUM_NAME)
                        }
                    }
                }
                // Saves even when nothing matched.
                saveMetadata()
            }
        }
    }

    // ─── Album / Move Operations ─────────────────────────────────────────────

    suspend fun moveToAlbum(items: List<VaultItem>, targetAlbum: String?) = withContext(Dispatchers.IO) {
        // Items are matched by id against the index, so stale copies in the list still work.
        // Unknown ids are ignored, and trashed items move too.
        mutex.withLock {
            val itemIds = items.map { it.id }.toSet()
            // A null target means the default album.
            val effectiveTarget = targetAlbum ?: DEFAULT_ALBUM_NAME
            
            // Remember the custom album under the media type of the first moved item
            if (effectiveTarget != DEFAULT_ALBUM_NAME && items.isNotEmpty()) {
                val cat = items.first().mediaType
                customAlbums.getOrPut(cat) { mutableSetOf() }.add(effectiveTarget)
            }

            for (i in cachedItems.indices) {
                if (itemIds.contains(cachedItems[i].id)) {
                    cachedItems[i] = cachedItems[i].copy(albumName = effectiveTarget)
                }
            }
            // Saves even when no id matched.
            saveMetadata()
        }
    }

    // ─── Trash Operations ────────────────────────────────────────────────────

    suspend fun getTrashedItems(): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Sorts by the id text. For the UUID ids that importFiles assigns, this order is not
            // the trash time order.
            cachedItems.filter { it.isTrashed }.sortedByDescending { it.id }
        }
    }

    suspend fun getCategoryCounts(): Map<MediaType, Int> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Every enum constant gets a key, with 0 for types that have no items.
            MediaType.values().associateWith { type ->
                cachedItems.count { !it.isTrashed && it.mediaType == type }
            }
        }
    }

    suspend fun getCategorySizes(): Map<MediaType, Long> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Every enum constant gets a key, with 0 bytes for types that have no items.
            MediaType.values().associateWith { type ->
                cachedItems
                    .filter { !it.isTrashed && it.mediaType == type }
                    .sumOf { it.fileSizeBytes }
            }
        }
    }

    /**
     * Computes the same value as getTotalStorageBytes.
     */
    suspend fun getTotalVaultSizeBytes(): Long = withContext(Dispatchers.IO) {
        mutex.withLock {
            cachedItems.filter { !it.isTrashed }.sumOf { it.fileSizeBytes }
        }
    }

    suspend fun getTrashedCount(): Int = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Counts trashed items of all media types.
            cachedItems.count { it.isTrashed }
        }
    }

    /**
     * Looks up by id. An unknown id changes nothing and skips the save. Trashing an already
     * trashed item resets trashedAt.
     */
    suspend fun moveToTrash(item: VaultItem) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val index = cachedItems.indexOfFirst { it.id == item.id }
            if (index != -1) {
                cachedItems[index] = cachedItems[index].copy(
                    isTrashed = true,
                    trashedAt = System.currentTimeMillis()
                )
                saveMetadata()
            }
        }
    }
    
    /**
     * All items in one call share one timestamp. The index is saved even if no id matched.
     */
    suspend fun batchMoveToTrash(items: List<VaultItem>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val idsToTrash = items.map { it.id }.toSet()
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

    /**
     * The album name is kept, so the item returns to its album. If that album was deleted with its
     * items, the name reappears in getAlbums through this item.
     */
    suspend fun restoreFromTrash(item: VaultItem) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val index = cachedItems.indexOfFirst { it.id == item.id }
            if (index != -1) {
                cachedItems[index] = cachedItems[index].copy(
                    isTrashed = false,
                    trashedAt = null
                )
                saveMetadata()
            }
        }
    }

    /**
     * Looks for the file only in the current vault folder, not the other places getEncryptedFile
     * checks. The index entry is removed even when no file is found.
     */
    suspend fun permanentlyDelete(item: VaultItem) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val encFile = File(getVaultFilesDir(), "enc_${item.id}.bin")
            if (encFile.exists()) {
                try {
                    // Overwrite the file contents with zeros once before deleting it
                    val size = encFile.length()
                    if (size > 0) {
                        // The "rws" mode writes content and metadata synchronously. Zeros go from
                        // offset 0 in chunks of up to 1024 bytes, for example 2500 bytes as 1024,
                        // 1024 and 452.
                        RandomAccessFile(encFile, "rws").use { raf ->
                            val zeros = ByteArray(1024)
                            var remaining = size
                            while (remaining > 0) {
                                val toWrite = minOf(remaining, zeros.size.toLong()).toInt()
                                raf.write(zeros, 0, toWrite)
                                remaining -= toWrite
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Ignore overwrite errors, still delete below
                }
                // The delete result is not checked, and the index entry is removed regardless.
                encFile.delete()
            }
            cachedItems.removeAll { it.id == item.id }
            saveMetadata()
        }
    }

    /**
     * Deletes the trashed files without the zero overwrite that permanentlyDelete does, then drops
     * their entries.
     */
    suspend fun emptyTrash() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val trashedItems = cachedItems.filter { it.isTrashed }
            for (item in trashedItems) {
                val encFile = File(getVaultFilesDir(), "enc_${item.id}.bin")
                if (encFile.exists()) {
                    encFile.delete()
                }
            }
            cachedItems.removeAll { it.isTrashed }
            saveMetadata()
        }
    }

    /**
     * Reads the whole plaintext into memory without taking the mutex. A missing file, or any
     * decryption or authentication error, gives null.
     */
    suspend fun getDecryptedBytes(item: VaultItem): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val encFile = File(getVaultFilesDir(), "enc_${item.id}.bin")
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
            // A failed decryption ends the export before the destination is opened.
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

    /**
     * The when is exhaustive over MediaType, so a new enum value will not compile without its own
     * target folder here.
     */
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

            // The canonical-path check rejects names that would leave the target folder.
            // "../x.jpg" resolves outside and returns false. An existing file with the same name
            // is overwritten.
            val destinationFile = File(targetDir, item.fileName)
            val targetPath = targetDir.canonicalFile.path + File.separator
            if (!destinationFile.canonicalFile.path.startsWith(targetPath)) {
                return@withContext false
            }
            // The vault copy is removed only after this write and the scan, so a failed write
            // keeps the item in the vault.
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
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Decrypts a vault item to a file in the app cache and returns a FileProvider Uri for it,
     * or null if decryption fails.
     */
    suspend fun getShareableUri(item: VaultItem): Uri? = withContext(Dispatchers.IO) {
        // The temp file is named after the item's fileName, so sharing two items with the same
        // name overwrites the earlier copy.
        try {
            val decryptedBytes = getDecryptedBytes(item) ?: return@withContext null
            val tempDir = File(context.cacheDir, "shared_media")
            if (!tempDir.exists()) tempDir.mkdirs()
            val tempFile = File(tempDir, item.fileName)
            tempFile.writeBytes(decryptedBytes)

            val authority = context.packageName + ".provider"
            // getUriForFile throws unless a provider with this authority exposes the cache's
            // shared_media folder, and the catch then turns that into null.
            FileProvider.getUriForFile(context, authority, tempFile)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Decrypts an item to a temporary file in the app cache for playback.
     * Falls back to an "mp4" extension when the file name has none.
     */
    suspend fun getDecryptedTempFile(item: VaultItem): File? = withContext(Dispatchers.IO) {
        // Temp files stay in the cache. Naming by id makes a repeated call overwrite the same
        // file.
        try {
            val decryptedBytes = getDecryptedBytes(item) ?: return@withContext null
            val tempDir = File(context.cacheDir, "temp_playback")
            if (!tempDir.exists()) tempDir.mkdirs()
            // The text after the last dot is the extension. "clip.final.mkv" gives "mkv" and
            // "clip" gives "mp4".
            val extension = if (item.fileName.contains(".")) {
                item.fileName.substringAfterLast(".")
            } else {
                "mp4"
            }
            val tempFile = File(tempDir, "play_${item.id}.$extension")
            tempFile.writeBytes(decryptedBytes)
            tempFile
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns a video thumbnail from the memory cache, the disk cache, or by extracting
     * a frame from the decrypted video.
     */
    suspend fun getVideoThumbnail(item: VaultItem): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // Check 1: Fast-memory LruCache lookup
            thumbnailCache.get(item.id)?.let { return@withContext it }

            // Check 2: Disk Cache retrieval (avoids recalculating and decrypting the file repeatedly)
            val thumbDir = File(context.cacheDir, "video_thumbs")
            if (!thumbDir.exists()) thumbDir.mkdirs()
            val thumbFile = File(thumbDir, "thumb_${item.id}.jpg")

            // A zero-length or undecodable thumbnail file falls through to extracting a new frame.
            if (thumbFile.exists() && thumbFile.length() > 0L) {
                val diskBitmap = BitmapFactory.decodeFile(thumbFile.absolutePath)
                if (diskBitmap != null) {
                    thumbnailCache.put(item.id, diskBitmap)
                    return@withContext diskBitmap
                }
            }

            // Decrypt file to a temporary location and extract a frame with MediaMetadataRetriever
            val tempFile = getDecryptedTempFile(item) ?: return@withContext null
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(tempFile.absolutePath)
            var bitmap: Bitmap? = null
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // Scaled extraction exists from API 27 and returns a frame within 320×320.
                    bitmap = retriever.getScaledFrameAtTime(
                        -1,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        320,
                        320
                    )
                }
            } catch (e: Exception) {
                // Ignore and fallback
            }
            if (bitmap == null) {
                try {
                    // Fallback frame at 0.5 s, since the retriever takes time in microseconds.
                    bitmap = retriever.getFrameAtTime(500000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } catch (e: Exception) {}
            }
            if (bitmap == null) {
                try {
                    // Last resort, letting the retriever choose the frame.
                    bitmap = retriever.frameAtTime
                } catch (e: Exception) {}
            }
            retriever.release()

            // When every extraction fails, nothing is cached, so the next call tries again.
            if (bitmap == null) return@withContext null

            // Save frame bitmap to the thumbnail disk cache
            try {
                // A failed thumbnail write still returns the bitmap.
                thumbFile.outputStream().use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
                }
            } catch (e: Exception) {
                // Failing to write thumbnail cache is non-fatal, continue
            }

            // Cached result
            thumbnailCache.put(item.id, bitmap)
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns a photo thumbnail from the memory cache, the disk cache, or by decoding
     * a downsampled bitmap from the decrypted photo, saving it as a JPEG disk cache entry.
     */
    suspend fun getPhotoThumbnail(item: VaultItem): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // Check memory LruCache
            thumbnailCache.get(item.id)?.let { return@withContext it }

            // Check disk thumb cache
            val thumbDir = File(context.cacheDir, "photo_thumbs")
            if (!thumbDir.exists()) thumbDir.mkdirs()
            val thumbFile = File(thumbDir, "thumb_${item.id}.jpg")

            // A zero-length or undecodable thumbnail file falls through to decoding the photo
            // again.
            if (thumbFile.exists() && thumbFile.length() > 0L) {
                val diskBitmap = BitmapFactory.decodeFile(thumbFile.absolutePath)
                if (diskBitmap != null) {
                    thumbnailCache.put(item.id, diskBitmap)
                    return@withContext diskBitmap
                }
            }

            // Decrypt original file bytes
            val decryptedBytes = getDecryptedBytes(item) ?: return@withContext null

            // Downsample the photo:
            // 1. Get size without decoding
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // A bounds-only decode returns no bitmap and only fills outWidth and outHeight.
            // Undecodable bytes leave them non-positive, which skips the loop, and the decode
            // below then returns null.
            BitmapFactory.decodeByteArray(decryptedBytes, 0, decryptedBytes.size, options)

            // 2. Pick a power-of-two sample size for a target dimension of 360 pixels
            val targetRes = 360
            var inSampleSize = 1
            val height = options.outHeight
            val width = options.outWidth
            if (height > targetRes || width > targetRes) {
                val halfHeight = height / 2
                val halfWidth = width / 2
                // Same halving rule as import. 4000×3000 gives a sample size of 8 and about
                // 500×375.
                while ((halfHeight / inSampleSize) >= targetRes && (halfWidth / inSampleSize) >= targetRes) {
                    inSampleSize *= 2
                }
            }

            // 3. Decode downscaled photo bitmap
            val loaderOptions = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
            }
            // A null decode returns null without writing a thumbnail or caching anything.
            val thumbBitmap = BitmapFactory.decodeByteArray(decryptedBytes, 0, decryptedBytes.size, loaderOptions)
                ?: return@withContext null

            // Write JPEG thumbnail cache file; failure is non-fatal
            try {
                thumbFile.outputStream().use { fos ->
                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
                }
            } catch (e: Exception) {}

            // Cached into memory
            thumbnailCache.put(item.id, thumbBitmap)
            thumbBitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Marks multiple VaultItems as backed up in one locked pass.
     * Metadata is saved only if at least one item changed.
     */
    suspend fun markItemsBackedUp(itemIds: Collection<String>) = withContext(Dispatchers.IO) {
        // Ids not in the index, and items already backed up, are skipped. Trashed items can be
        // marked too.
        mutex.withLock {
            var modified = false
            for (i in cachedItems.indices) {
                val item = cachedItems[i]
                if (itemIds.contains(item.id) && !item.isBackedUp) {
                    cachedItems[i] = item.copy(isBackedUp = true)
                    modified = true
                }
            }
            if (modified) {
                saveMetadata()
            }
        }
    }

    suspend fun getBackupStats(): VaultBackupStats = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Trashed items count in none of the totals, and items plus bytes always split into
            // backed-up and pending.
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
            // Non-trashed items that are already marked backed up.
            cachedItems.filter { !it.isTrashed && it.isBackedUp }
        }
    }

    suspend fun getPendingBackupItems(): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Non-trashed items not yet marked backed up.
            cachedItems.filter { !it.isTrashed && !it.isBackedUp }
        }
    }

    suspend fun getItemsByIds(ids: Collection<String>): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Includes trashed items, and keeps the index order rather than the order of ids.
            cachedItems.filter { it.id in ids }
        }
    }

    /**
     * Tries the current vault folder, then filesDir/vault_files, then filesDir itself.
     * getDecryptedBytes and permanentlyDelete look only in the first.
     */
    fun getEncryptedFile(item: VaultItem): File {
        // Try standard filename prefix format first: "enc_" + item.id + ".bin"
        val fileInVaultDir = File(getVaultFilesDir(), "enc_${item.id}.bin")
        if (fileInVaultDir.exists()) return fileInVaultDir

        // Try alternative path inside "vault_files" folder
        val oldVaultDir = File(context.filesDir, "vault_files")
        val fileInOldDir = File(oldVaultDir, "enc_${item.id}.bin")
        if (fileInOldDir.exists()) return fileInOldDir

        // Try the file directly inside the root app files directory
        val fileInRootDir = File(context.filesDir, "enc_${item.id}.bin")
        if (fileInRootDir.exists()) return fileInRootDir

        // With no file anywhere, the returned vault-folder path does not exist, so callers must
        // check it.
        return fileInVaultDir
    }

    /**
     * Returns the metadata file if it exists, otherwise the backup metadata file if that exists,
     * otherwise the metadata file path.
     */
    fun getActiveIndexFile(): File {
        // Checks the files in the same order loadMetadata uses, so this is the file the last load
        // read from if it still exists.
        if (metadataFile.exists()) return metadataFile
        if (backupMetadataFile.exists()) return backupMetadataFile
        // Returns the primary path even when it does not exist.
        return metadataFile
    }
}
