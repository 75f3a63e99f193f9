package com.bramelor.dialervault.data.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.security.crypto.EncryptedFile
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultItem
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.withLock

/**
 * Imports the given [uris] into the vault: each file is encrypted with AES-256-GCM,
 * photos and videos get a cached thumbnail, the item is recorded in the metadata
 * and progress is emitted after every imported file.
 */
internal suspend fun VaultRepository.importFiles(
    uris: List<Uri>, 
    targetAlbum: String?,
    forcedMediaType: MediaType? = null
): Flow<ImportProgressEvent> = flow {
    // Originals that could not be removed during the loop are collected here and deleted together
    // in one batch request after the loop.
    val deferredDeleteUris = mutableListOf<Uri>()

    // The same literal is checked before recording a custom album, so the default album is never
    // added to customAlbums.
    val activeAlbumName = targetAlbum ?: "Default Album"

    var successCount = 0
    // Counts every URI, so when a file is skipped or fails, successCount ends below this total.
    val totalToImport = uris.size

    for (uri in uris) {
        try {
            val (originalName, _) = queryFileInfo(uri)
            
            val mimeType = context.contentResolver.getType(uri) ?: "*/*"
            val mediaType = forcedMediaType ?: detectMediaType(mimeType, originalName)
            val newId = UUID.randomUUID().toString()
            
            // Stream the file from the content provider to an encrypted file on disk,
            // keeping the first 1KB in memory as a sample of the original.
            val encryptedFile = File(getVaultFilesDir(), "enc_$newId.bin")

            // A null stream skips the file before anything is written, and no progress event is
            // emitted for it.
            val inputStream = context.contentResolver.openInputStream(uri) ?: continue

            var sizeBytes = 0L
            val signatureBuffer = ByteArrayOutputStream()
            
            // Encrypt the file on disk
            val encryptedStream = EncryptedFile.Builder(
                context,
                encryptedFile,
                getMasterKey(),
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()

            encryptedStream.openFileOutput().use { fos ->
                val buffer = ByteArray(8192)
                inputStream.use { input ->
                    var bytes = input.read(buffer)
                    while (bytes != -1) {
                        // Keeps only the first 1024 plaintext bytes across reads. With 8192-byte
                        // reads, the first read contributes 1024 bytes and later reads add
                        // nothing.
                        if (signatureBuffer.size() < 1024) {
                            val remaining = 1024 - signatureBuffer.size()
                            signatureBuffer.write(buffer, 0, minOf(bytes, remaining))
                        }
                        fos.write(buffer, 0, bytes)
                        // This is the plaintext size, not the size of the encrypted file.
                        sizeBytes += bytes
                        bytes = input.read(buffer)
                    }
                }
            }
            // The header bytes and byte count are passed with the name to deepDeleteOriginalFile.
            val headerSignature = signatureBuffer.toByteArray()
            
            var firstFrame: Bitmap? = null
            if (mediaType == MediaType.VIDEO) {
                // Grab a single preview frame from the source video and cache it as a thumbnail
                try {
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(context, uri)
                    // The scaled-frame call needs API 27 and fits the frame within 320x320. Older
                    // versions get a full-size frame.
                    firstFrame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        retriever.getScaledFrameAtTime(-1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 320)
                    } else {
                        retriever.frameAtTime
                    }
                    retriever.release()
                    
                    if (firstFrame != null) {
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
                    // The bounds-only decode consumes this stream, so the pixel decode below opens
                    // a second one.
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeStream(stream, null, options)
                        
                        var inSampleSize = 1
                        val reqWidth = 360
                        val reqHeight = 360
                        // Finds the largest power of two that keeps both half-dimensions at or
                        // above 360. For 4000x3000, the halves are 2000x1500, the sample size
                        // grows 1, 2, 4, 8, and decoding yields 500x375.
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
            
            // The returned triple supplies the stored name, plus a URI to defer when its third
            // value is false.
            val deleteUri = deepDeleteOriginalFile(uri, originalName, sizeBytes, headerSignature)
            val actualOriginalName = deleteUri.second
            if (deleteUri.first != null && !deleteUri.third) {
                deferredDeleteUris.add(deleteUri.first!!)
            }

            val item = VaultItem(
                id = newId,
                name = actualOriginalName,
                type = mediaType,
                mimeType = mimeType,
                sizeBytes = sizeBytes,
                dateAdded = System.currentTimeMillis(),
                album = activeAlbumName,
                isFavorite = false
            )
            
            // The lock serialises changes to the shared item list, the album sets and the metadata
            // save. Inserting at index 0 keeps the newest item first.
            mutex.withLock {
                cachedItems.add(0, item)
                if (activeAlbumName != "Default Album") {
                    customAlbums.getOrPut(mediaType) { mutableSetOf() }.add(activeAlbumName)
                }
                saveMetadata()
            }
            // Counted only after the metadata is saved. An exception anywhere above skips this
            // file, and the loop continues.
            successCount++
            emit(ImportProgressEvent(successCount, totalToImport, actualOriginalName))
        } catch (e: Exception) { e.printStackTrace() }
    }
    
    // Request batch deletion of the originals that could not be deleted directly
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && deferredDeleteUris.isNotEmpty()) {
        try {
            // Needs API 30. The returned PendingIntent must be launched by the UI so the user can
            // confirm the deletion.
            val pi = MediaStore.createDeleteRequest(context.contentResolver, deferredDeleteUris)
            emit(ImportProgressEvent(totalToImport, totalToImport, "Finalizing...", deletePendingIntent = pi))
        } catch (e: Exception) { /* Ignored */ }
    }
}
