package com.bramelor.dialervault.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.core.content.FileProvider
import com.bramelor.dialervault.data.model.VaultItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VaultRepository(private val context: Context) {

    // In-memory thumbnail cache keyed by item id
    private val thumbnailCache = LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
    )

    /**
     * Decrypts a vault item to a file in the app cache and returns a FileProvider Uri for it,
     * or null if decryption fails.
     */
    suspend fun getShareableUri(item: VaultItem): Uri? = withContext(Dispatchers.IO) {
        try {
            val decryptedBytes = getDecryptedBytes(item) ?: return@withContext null
            val tempDir = File(context.cacheDir, "shared_media")
            if (!tempDir.exists()) tempDir.mkdirs()
            // Uses the item's own file name, so two items sharing a name overwrite each other's
            // shared copy.
            val tempFile = File(tempDir, item.fileName)
            tempFile.writeBytes(decryptedBytes)

            val authority = context.packageName + ".provider"
            // Throws IllegalArgumentException when the authority or directory is not configured
            // for the provider, which the catch below turns into null.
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
        try {
            val decryptedBytes = getDecryptedBytes(item) ?: return@withContext null
            val tempDir = File(context.cacheDir, "temp_playback")
            if (!tempDir.exists()) tempDir.mkdirs()
            val extension = if (item.fileName.contains(".")) {
                item.fileName.substringAfterLast(".")
            } else {
                "mp4"
            }
            // Named by item id, so repeated playback of one item overwrites a single file. The
            // original extension is kept so the format can be inferred from the name.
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

            // An empty file from an interrupted write is treated as a miss and the thumbnail is
            // regenerated.
            if (thumbFile.exists() && thumbFile.length() > 0L) {
                val diskBitmap = BitmapFactory.decodeFile(thumbFile.absolutePath)
                // A file that does not decode also falls through to regeneration and is
                // overwritten.
                if (diskBitmap != null) {
                    thumbnailCache.put(item.id, diskBitmap)
                    return@withContext diskBitmap
                }
            }

            // Decrypt file to a temporary location and extract a frame with MediaMetadataRetriever
            val tempFile = getDecryptedTempFile(item) ?: return@withContext null
            val retriever = android.media.MediaMetadataRetriever()
            retriever.setDataSource(tempFile.absolutePath)
            var bitmap: Bitmap? = null
            try {
                // getScaledFrameAtTime exists only from API 27. A negative time lets the retriever
                // pick a representative frame, scaled to fit 320x320 with its aspect ratio kept.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                    bitmap = retriever.getScaledFrameAtTime(
                        -1,
                        android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        320,
                        320
                    )
                }
            } catch (e: Exception) {
                // Ignore and fallback
            }
            if (bitmap == null) {
                try {
                    // 500000 microseconds is 0.5 s, at the nearest sync frame.
                    bitmap = retriever.getFrameAtTime(500000L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } catch (e: Exception) {}
            }
            if (bitmap == null) {
                try {
                    // The last attempt takes any frame the retriever chooses.
                    bitmap = retriever.frameAtTime
                } catch (e: Exception) {}
            }
            retriever.release()

            // Null here means all three frame attempts failed. Nothing is cached, so the next call
            // tries again.
            if (bitmap == null) return@withContext null

            // Save frame bitmap to the thumbnail disk cache
            try {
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
            // Fills only outWidth and outHeight and returns no bitmap. For undecodable bytes both
            // stay negative, so sampling stays at 1 and the decode below returns null.
            BitmapFactory.decodeByteArray(decryptedBytes, 0, decryptedBytes.size, options)

            // 2. Pick a power-of-two sample size for a target dimension of 360 pixels
            val targetRes = 360
            var inSampleSize = 1
            val height = options.outHeight
            val width = options.outWidth
            // Images with neither side above 360 decode at full size with inSampleSize 1.
            if (height > targetRes || width > targetRes) {
                val halfHeight = height / 2
                val halfWidth = width / 2
                // Doubles while both halved sides still reach 360 after division, so each side
                // stays at least 360. Example: 4000x3000 halves to 2000x1500 and reaches 8,
                // decoding to 500x375.
                while ((halfHeight / inSampleSize) >= targetRes && (halfWidth / inSampleSize) >= targetRes) {
                    inSampleSize *= 2
                }
            }

            // 3. Decode downscaled photo bitmap
            val loaderOptions = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
            }
            // Undecodable bytes return null here, before any cache write.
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

}
