package com.bramelor.dialervault.data.repository

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.LruCache
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.security.SecurityUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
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
        const val DEFAULT_ALBUM_NAME = "Default Album"
    }

    private val thumbnailCache = LruCache<String, android.graphics.Bitmap>(100)

    fun getCachedThumbnail(itemId: String): android.graphics.Bitmap? = thumbnailCache.get(itemId)

    fun putThumbnailInCache(itemId: String, bitmap: android.graphics.Bitmap) {
        thumbnailCache.put(itemId, bitmap)
    }

    private val masterKey by lazy { SecurityUtils.getMasterKey(context) }
    private val mutex = Mutex()

    /**
     * Internal synchronous index tracker representing the metadata state
     */
    private val cachedItems = mutableListOf<VaultItem>()

    // User-defined folders mapping
    private val customAlbums = mutableMapOf<MediaType, MutableSet<String>>()

    init {
        // Load metadata synchronously during init
        loadMetadata()
    }

    fun getVaultFilesDir(): File {
        val externalDir = Environment.getExternalStorageDirectory()
        val hiddenDirName = ".Operanphone"
        var dir = File(externalDir, hiddenDirName)
        
        try {
            if (!dir.exists()) {
                val wasCreated = dir.mkdirs()
                if (!wasCreated) {
                    // Fallback 1: App-specific external directory, else internal storage
                    dir = context.getExternalFilesDir(null)?.let { File(it, hiddenDirName) }
                        ?: File(context.filesDir, hiddenDirName)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                }
            }
        } catch (e: Exception) {
            // Fallback 2: Internal Sandbox
            dir = File(context.filesDir, hiddenDirName)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }

        // Ensure .nomedia exists to hide media files from gallery apps
        try {
            val nomediaFile = File(dir, ".nomedia")
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile()
            }
        } catch (e: Exception) {
            // ignore
        }

        return dir
    }

    private val metadataFile: File
        get() = File(getVaultFilesDir(), "vault_index.json")

    private val backupMetadataFile: File
        get() = File(context.filesDir, "vault_index.json")

    private fun loadMetadata() {
        // Fallback to backupMetadataFile if the primary file hasn't been created yet
        val sourceFile = when {
            metadataFile.exists() -> metadataFile
            backupMetadataFile.exists() -> backupMetadataFile
            else -> null
        }

        if (sourceFile == null || !sourceFile.exists()) return

        try {
            // Read as plain JSON text
            val plainText = sourceFile.readText()
            
            // Allow parsing both the new object format and the legacy list format
            if (plainText.startsWith("{")) {
                val jsonObj = JSONObject(plainText)
                val jsonArr = jsonObj.optJSONArray("items") ?: JSONArray()
                
                cachedItems.clear()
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

                val customObj = jsonObj.optJSONObject("customAlbums")
                if (customObj != null) {
                    val keys = customObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        try {
                            val mediaType = MediaType.valueOf(key)
                            val arr = customObj.getJSONArray(key)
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
                cachedItems.clear()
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
            e.printStackTrace()
        }
    }

    private suspend fun saveMetadata() = withContext(Dispatchers.IO) {
        try {
            val jsonObj = JSONObject()
            val jsonArr = JSONArray()
            for (item in cachedItems) {
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("fileName", item.fileName)
                    put("mediaType", item.mediaType.name)
                    put("mimeType", item.mimeType)
                    put("fileSizeBytes", item.fileSizeBytes)
                    put("importedAt", item.importedAt)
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
                customObj.put(type.name, arr)
            }
            jsonObj.put("customAlbums", customObj)

            val content = jsonObj.toString()
            // Save as plain JSON text (swallow disk write exceptions)
            try {
                metadataFile.writeText(content)
            } catch (ex: Exception) {
                // Ignore primary location write failure (e.g. permissions on .Operanphone)
            }
            // Save backup copy to internal app storage
            try {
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
        var name = "file_" + System.currentTimeMillis()
        var size = 0L
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    if (nameIndex != -1) {
                        val queryName = cursor.getString(nameIndex)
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

    private fun isFileContentMatch(file: File, sampleBytes: ByteArray): Boolean {
        if (!file.exists() || file.length() <= 0 || sampleBytes.isEmpty()) return false
        return try {
            file.inputStream().use { stream ->
                val buffer = ByteArray(sampleBytes.size)
                val readCount = stream.read(buffer)
                readCount == sampleBytes.size && buffer.contentEquals(sampleBytes)
            }
        } catch (e: Exception) {
            false
        }
    }

}
