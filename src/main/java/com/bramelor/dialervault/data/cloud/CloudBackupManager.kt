/*
 * Backs up the vault's encrypted files and its index manifest to an HTTP backend and restores
 * them, reporting each stage through CloudSyncState callbacks. The health check, backup and
 * restore paths first refresh backendBaseUrl from a JSON config, and the private upload and
 * download helpers build their URLs from that field, so the refresh has to come first. A backup
 * asks the server which item ids it already holds and marks those backed up locally. It then
 * uploads the rest one by one under a 1 GB or 100 GB cap and ends by uploading the index file. A
 * restore writes the cloud manifest over the active index file, reloads metadata and downloads
 * each encrypted file missing on disk. The companion's StateFlow of in-flight item ids is shared
 * by every instance.
 */
package com.bramelor.dialervault.data.cloud

import android.content.Context
import android.util.Log
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Takes the repository for item lists, encrypted file locations and the index file, and the
 * security manager for the recovery email and storage plan flags.
 */
class CloudBackupManager(
    private val context: Context,
    private val repository: VaultRepository,
    private val securityManager: VaultSecurityManager
) {

    // Configurable parameters
    var firebaseConfigUrl = "https://config.example/server_config.json"
    /**
     * Replaced by resolveActiveBackendUrl whenever the config supplies a non-blank backend_url, so
     * it holds the last URL that resolved successfully.
     */
    var backendBaseUrl = "https://backend-primary.example"
    private var fallbackBackendUrl = "https://backend-fallback.example"

    /**
     * Long read and write timeouts allow whole encrypted files to stream in a single multipart
     * request or download.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
        })
        .build()

    // Resolve active dynamic backend URL from Firebase
    suspend fun resolveActiveBackendUrl(): String = withContext(Dispatchers.IO) {
        // Any failure, whether network, HTTP status or JSON parsing, ends here without an error,
        // and the method returns whatever backendBaseUrl already holds.
        try {
            val req = Request.Builder().url(firebaseConfigUrl).get().build()
            val resp = httpClient.newCall(req).execute()
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string()
                // A blank body or the literal text null is not parsed, so the current URL stays in
                // place.
                if (!bodyStr.isNullOrBlank() && bodyStr != "null") {
                    val cfg = JSONObject(bodyStr)
                    val dynamicUrl = cfg.optString("backend_url")
                    if (dynamicUrl.isNotBlank()) {
                        backendBaseUrl = dynamicUrl.trimEnd('/')
                        return@withContext backendBaseUrl
                    }
                }
            }
            resp.close()
        } catch (e: Exception) {
            // Silently fallback
        }
        return@withContext backendBaseUrl
    }

    /**
     * Returns a connected flag and a status line for display, and never throws.
     */
    suspend fun checkServerHealth(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            resolveActiveBackendUrl()
            val req = Request.Builder().url("$backendBaseUrl/api/health").get().build()
            val resp = httpClient.newCall(req).execute()
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: ""
                // A body that is not JSON, or JSON without a version field, is still reported as
                // connected, with "online" in place of the version.
                val version = try {
                    val json = JSONObject(bodyStr)
                    json.optString("version", "online")
                } catch (e: Exception) {
                    "online"
                }
                return@withContext Pair(true, "Cloud Connected (v$version)")
            }
            resp.close()
            // Only the status code is read after close, and the code does not depend on the body.
            return@withContext Pair(false, "Server error (HTTP ${resp.code})")
        } catch (e: Exception) {
            return@withContext Pair(false, "Server offline or unreachable")
        }
    }

    /**
     * Returns used bytes, the cap and the plan flag. The cap is 107374182400 bytes on the 100 GB
     * plan and 1073741824 bytes otherwise.
     */
    suspend fun getCloudQuotaInfo(): Triple<Long, Long, Boolean> = withContext(Dispatchers.IO) {
        val used = securityManager.cloudStorageUsedBytes.first()
        val is100GB = securityManager.isLifetime100GB.first()
        val max = if (is100GB) (100L * 1024L * 1024L * 1024L) else (1L * 1024L * 1024L * 1024L)
        return@withContext Triple(used, max, is100GB)
    }

    // Main sync execution
    suspend fun performBackup(forceAll: Boolean = false, onProgress: (CloudSyncState) -> Unit): Boolean = withContext(Dispatchers.IO) {
        // The recovery email is the account key in every backend call, so nothing runs without it.
        try {
            val email = securityManager.savedRecoveryEmail.first()
            if (email.isNullOrBlank()) {
                onProgress(CloudSyncState.Error("Please set your Recovery Email in Settings first."))
                return@withContext false
            }

            // This first list is used only for the counts shown in the messages further down.
            val allItems = repository.getAllNonTrashedItems()
            if (allItems.isEmpty()) {
                onProgress(CloudSyncState.Success("Vault is empty. Nothing to backup."))
                return@withContext true
            }

            // Step 1: Query Backend to discover which items are ALREADY uploaded
            try {
                // Discovery is best-effort: any failure skips the server marking, and the upload
                // set then comes from the local isBackedUp flags alone.
                resolveActiveBackendUrl()
                val syncCheckReq = Request.Builder().url("$backendBaseUrl/api/backup/synced-items?email=${URLEncoder.encode(email, "UTF-8")}").get().build()
                val syncCheckResp = httpClient.newCall(syncCheckReq).execute()
                if (syncCheckResp.isSuccessful) {
                    val body = syncCheckResp.body?.string() ?: ""
                    val json = JSONObject(body)
                    val syncedArr = json.optJSONArray("syncedIds")
                    if (syncedArr != null && syncedArr.length() > 0) {
                        val idsToMark = mutableListOf<String>()
                        for (i in 0 until syncedArr.length()) {
                            idsToMark.add(syncedArr.getString(i))
                        }
                        // Marking server-held ids before re-reading the list keeps items that were
                        // uploaded from another install, or from a run that died before saving its
                        // flags, out of the upload set.
                        repository.markItemsBackedUp(idsToMark)
                    }
                }
                syncCheckResp.close()
            } catch (e: Exception) {
                // If discovery fails, we just fall back to checking local flags
            }

            // Step 2: Identify pending files
            val updatedAllItems = repository.getAllNonTrashedItems()
            // With forceAll set, every non-trashed item is uploaded again, whatever its flag says.
            val itemsToUpload = updatedAllItems.filter { forceAll || !it.isBackedUp }

            if (itemsToUpload.isEmpty()) {
                // Everything is already backed up. Just refresh manifest!
                val indexFile = repository.getActiveIndexFile()
                // If no index file exists, the manifest step is skipped and the run is still
                // reported as a success.
                if (indexFile.exists() && !uploadManifest(email, indexFile)) {
                    onProgress(CloudSyncState.Error("All ${allItems.size} files are in Cloud, but the manifest upload failed."))
                    return@withContext false
                }
                onProgress(CloudSyncState.Success("All ${allItems.size} files are already safely in Cloud! Manifest refreshed."))
                return@withContext true
            }

            // The full fresh list goes along so that executeBackupList can compute the storage
            // already in use by items it will not upload.
            return@withContext executeBackupList(email, updatedAllItems, itemsToUpload, onProgress)
        } catch (e: Exception) {
            // Empties the shared in-progress set so no item stays shown as syncing after an
            // exception escapes.
            clearBackingUp()
            Log.e("CloudBackupManager", "Backup failed: ${e.message}", e)
            onProgress(CloudSyncState.Error(e.message ?: "Backup failed. Check network connection."))
            return@withContext false
        }
    }

    // Upload ONLY specific selected items
    suspend fun performBackupForItems(items: List<VaultItem>, onProgress: (CloudSyncState) -> Unit): Boolean = withContext(Dispatchers.IO) {
        try {
            val email = securityManager.savedRecoveryEmail.first()
            if (email.isNullOrBlank()) {
                onProgress(CloudSyncState.Error("Please set your Recovery Email in Settings first."))
                return@withContext false
            }

            // Only the isBackedUp flags on the passed objects are checked here, and the server is
            // not queried for what it already holds.
            val itemsToUpload = items.filter { !it.isBackedUp }
            if (itemsToUpload.isEmpty()) {
                onProgress(CloudSyncState.Success("Selected items are already backed up!"))
                return@withContext true
            }

            resolveActiveBackendUrl()
            // A fresh full list is loaded for the quota baseline, not the caller's selection.
            val updatedAllItems = repository.getAllNonTrashedItems()
            return@withContext executeBackupList(email, updatedAllItems, itemsToUpload, onProgress)
        } catch (e: Exception) {
            clearBackingUp()
            Log.e("CloudBackupManager", "Item backup failed: ${e.message}", e)
            onProgress(CloudSyncState.Error(e.message ?: "Backup failed. Check network connection."))
            return@withContext false
        }
    }

    // Core execution loop
    private suspend fun executeBackupList(
        email: String,
        allItems: List<VaultItem>,
        itemsToUpload: List<VaultItem>,
        onProgress: (CloudSyncState) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Returns true only when every item uploads and, if the index file exists, the manifest
        // upload succeeds too.
        val total = itemsToUpload.size
        var successCount = 0
        var errorMessage = ""

        // Storage already used by backed-up items not uploaded again here; grows with each upload of this run
        var usedBytes = (allItems - itemsToUpload.toSet()).filter { it.isBackedUp }.sumOf { it.fileSizeBytes }

        // Example under the 1 GB cap: with 900 MB already used and a 200 MB item, 1100 MB exceeds
        // 1024 MB, so the run stops. Items uploaded earlier stay marked, but the manifest is not
        // re-uploaded on this path.
        itemsToUpload.forEachIndexed { index, item ->
            val itemSize = item.fileSizeBytes

            // 0. Local Quota Capacity Safety Guard
            val limitAllowed = securityManager.isLifetime100GB.first()
            // The plan flag is read again for each item, so a plan change during the run applies
            // to the items that follow.
            val maxBytesAllowed = if (limitAllowed) 100L * 1024L * 1024L * 1024L else 1L * 1024L * 1024L * 1024L

            if (usedBytes + itemSize > maxBytesAllowed) {
                errorMessage = "Not enough cloud storage for ${item.fileName} (${formatBytes(itemSize)}). Please increase your storage limit."
                // Fail and stop upload immediately!
                onProgress(CloudSyncState.Error(errorMessage))
                return@withContext false
            }

            // Show progressbar tracking this item is now syncing
            onProgress(CloudSyncState.BackingUp(index, total, "Encrypting & Syncing: ${item.fileName}..."))
            // The id stays in the shared set only for this item's attempt; the finally block
            // removes it whatever the outcome.
            setItemBackingUp(item.id, true)

            try {
                // 1. The vault's encrypted file as stored: the server never gets the plain bytes
                val encryptedFile = repository.getEncryptedFile(item).takeIf { it.exists() }
                // A missing local file counts as a failure for this item, and the loop goes on to
                // the next one.
                if (encryptedFile == null) {
                    errorMessage = "Local encrypted file is missing."
                } else {
                    // 2. Upload to Backend API
                    val upload = uploadEncryptedBlob(email, item, encryptedFile)
                    // 3. Mark as completed
                    if (upload.first) {
                        repository.markItemsBackedUp(listOf(item.id))
                        // Only successful uploads add to the running total used by the quota check
                        // for the next item.
                        usedBytes += itemSize
                        successCount++
                    } else {
                        // errorMessage keeps only the most recent failure, and that one is shown
                        // in the final summary.
                        errorMessage = upload.second
                    }
                }
            } catch (e: Exception) {
                errorMessage = e.message ?: "Failed to back up ${item.fileName}."
            } finally {
                setItemBackingUp(item.id, false)
            }
        }

        // 4. Update Cloud Index
        val indexFile = repository.getActiveIndexFile()
        // The manifest is uploaded even after partial failure, so the cloud index reflects the
        // local one as it now stands.
        if (indexFile.exists() && !uploadManifest(email, indexFile)) {
            onProgress(CloudSyncState.Error("Uploaded $successCount of $total files, but the manifest upload failed. $errorMessage"))
            return@withContext false
        }

        // Example: 3 of 5 uploaded gives "Uploaded 3 of 5 files." followed by the last error.
        if (successCount < total) {
            onProgress(CloudSyncState.Error("Uploaded $successCount of $total files. $errorMessage"))
            return@withContext false
        }
        onProgress(CloudSyncState.Success("Backup complete! $successCount files synced to Cloud."))
        return@withContext true
    }

    // Full vault restore from Cloud
    suspend fun performRestore(email: String, onProgress: (CloudSyncState) -> Unit): Boolean = withContext(Dispatchers.IO) {
        try {
            resolveActiveBackendUrl()
            // The first two steps report against a total of 3, and the download loop then reports
            // index against entries.size.
            onProgress(CloudSyncState.Restoring(0, 3, "Pulling cloud vault index manifest..."))
            val manifestContent = fetchManifestFromCloud(email)
            // A null result means the server answered 404 or sent an empty body. Other HTTP
            // failures throw and reach the catch below.
            if (manifestContent.isNullOrBlank()) {
                onProgress(CloudSyncState.Error("No Cloud Index found for $email. No backup exists."))
                return@withContext false
            }

            onProgress(CloudSyncState.Restoring(1, 3, "Cloud index located. Syncing..."))
            // Pull down and make sure repository reads it
            Log.d("CLOUD_PERSIST", "Saving restored manifest path=${repository.getActiveIndexFile().absolutePath}")
            // The cloud manifest replaces the local index file entirely, and loadMetadata then
            // rebuilds the repository's items from it.
            repository.getActiveIndexFile().writeText(manifestContent)
            repository.loadMetadata()
            val entries = repository.getAllNonTrashedItems()
            // The cloud holds each vault file encrypted as stored: download the ones the vault lacks into place
            var failed = 0
            entries.forEachIndexed { index, item ->
                val target = repository.getEncryptedFile(item)
                // Files already on disk are skipped, so running restore again fetches only what is
                // still missing.
                if (target.exists()) return@forEachIndexed
                onProgress(CloudSyncState.Restoring(index, entries.size, "Downloading: ${item.fileName}..."))
                // Each download goes to a per-item cache file and is copied into place only after
                // the stream has been written fully.
                val temp = File(context.cacheDir, "restore_${item.id}.tmp")
                // A failed download is counted and the loop continues. An exception from copyTo
                // escapes to the outer catch and ends the restore.
                if (downloadEncryptedBlob(email, item.id, temp)) temp.copyTo(target) else failed++
                temp.delete()
            }
            if (failed > 0) {
                onProgress(CloudSyncState.Error("Cloud index restored, but $failed of ${entries.size} files could not be downloaded."))
                return@withContext false
            }

            onProgress(CloudSyncState.Success("Restore complete! ${entries.size} assets recovered with complete folder hierarchy."))
            return@withContext true
        } catch (e: Exception) {
            onProgress(CloudSyncState.Error(e.message ?: "Restore failed. Network or server error."))
            return@withContext false
        }
    }

    // Helpers to calculate Human-Readable Sizes
    fun formatBytes(bytes: Long): String {
        // Example: 5242880 bytes gives "5.0 MB". 1572864000 bytes is 1500 MB, which gives "1.46
        // GB". Any value from 1000 MB upward switches to GB, so 1000 MB shows as "0.98 GB".
        if (bytes <= 0) return "0 MB"
        val mb = bytes.toDouble() / (1024 * 1024)
        if (mb < 1000) return String.format("%.1f MB", mb)
        val gb = mb / 1024.0
        return String.format("%.2f GB", gb)
    }

    // API upload helpers (Multipart)
    private fun uploadEncryptedBlob(email: String, item: VaultItem, file: File): Pair<Boolean, String> {
        // Sends the item's metadata as form fields, with the encrypted bytes streamed from disk
        // under the part name "<id>.enc". Errors come back in the pair instead of being thrown.
        return try {
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", email)
                .addFormDataPart("itemId", item.id)
                .addFormDataPart("fileName", item.fileName)
                .addFormDataPart("fileSize", item.fileSizeBytes.toString())
                .addFormDataPart("category", item.mediaType.displayName)
                .addFormDataPart("file", "${item.id}.enc", file.asRequestBody("application/octet-stream".toMediaType()))
                .build()

            // Uses the current backendBaseUrl, so callers refresh it before uploading.
            val req = Request.Builder()
                .url("$backendBaseUrl/api/backup/upload")
                .post(requestBody)
                .build()

            val resp = httpClient.newCall(req).execute()
            if (!resp.isSuccessful) {
                val errStr = resp.body?.string() ?: ""
                Log.e("CloudBackupManager", "Upload error for ${item.fileName}: HTTP ${resp.code} $errStr")
                // The server's error body is put into the message that executeBackupList passes on
                // to the user.
                return Pair(false, "Server HTTP ${resp.code}: $errStr")
            }
            resp.close()
            Pair(true, "")
        } catch (e: Exception) {
            Log.e("CloudBackupManager", "Upload exception for ${item.fileName}: ${e.message}", e)
            return Pair(false, e.message ?: "Network error during upload")
        }
    }

    /**
     * Posts the index file as JSON under the name vault_index.json. Any non-2xx status or
     * exception is logged and returned as false.
     */
    private fun uploadManifest(email: String, manifestFile: File): Boolean {
        return try {
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", email)
                .addFormDataPart("manifest", "vault_index.json", manifestFile.asRequestBody("application/json".toMediaType()))
                .build()

            val req = Request.Builder()
                .url("$backendBaseUrl/api/backup/manifest")
                .post(requestBody)
                .build()

            val resp = httpClient.newCall(req).execute()
            if (!resp.isSuccessful) {
                Log.e("CloudBackupManager", "Manifest upload error: HTTP ${resp.code} ${resp.body?.string()}")
            }
            // isSuccessful is read from the status code, so it stays valid after close.
            resp.close()
            resp.isSuccessful
        } catch (e: Exception) {
            Log.e("CloudBackupManager", "Manifest upload exception: ${e.message}", e)
            false
        }
    }

    // Only a missing manifest (404) means no backup; a network or server failure goes to the caller.
    private fun fetchManifestFromCloud(email: String): String? {
        // The email is URL-encoded so characters such as + or @ reach the server intact.
        val req = Request.Builder().url("$backendBaseUrl/api/backup/manifest?email=${URLEncoder.encode(email, "UTF-8")}").get().build()
        val resp = httpClient.newCall(req).execute()
        // On success the body is read in full and returned, so the caller gets the whole manifest
        // as one string.
        if (resp.isSuccessful) return resp.body?.string()
        resp.close()
        if (resp.code == 404) return null
        throw IOException("Server HTTP ${resp.code} while fetching the cloud index.")
    }

    /**
     * Streams the response body straight into destinationFile. Any non-2xx status, a missing body
     * or an exception gives false, and the caller deletes the partly written file.
     */
    private fun downloadEncryptedBlob(email: String, itemId: String, destinationFile: File): Boolean {
        return try {
            val req = Request.Builder().url("$backendBaseUrl/api/backup/download?email=${URLEncoder.encode(email, "UTF-8")}&itemId=${URLEncoder.encode(itemId, "UTF-8")}").get().build()
            val resp = httpClient.newCall(req).execute()
            if (resp.isSuccessful && resp.body != null) {
                FileOutputStream(destinationFile).use { fos ->
                    resp.body!!.byteStream().copyTo(fos)
                }
                true
            } else {
                resp.close()
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Kept in the companion so the UI can observe in-flight uploads without holding a
     * CloudBackupManager instance.
     */
    companion object {
        /**
         * Holds the ids of items whose upload is in progress; setItemBackingUp adds and removes
         * them one at a time.
         */
        private val _backingUpItemIds = MutableStateFlow<Set<String>>(emptySet())
        val backingUpItemIds: StateFlow<Set<String>> = _backingUpItemIds.asStateFlow()

        fun setItemBackingUp(itemId: String, backingUp: Boolean) {
            // update retries its transform until the compare-and-set succeeds, so concurrent adds
            // and removes are not lost.
            _backingUpItemIds.update { current ->
                if (backingUp) current + itemId else current - itemId
            }
        }

        /**
         * Clears every id at once, including any that another running backup has added.
         */
        fun clearBackingUp() {
            _backingUpItemIds.value = emptySet()
        }
    }
}
