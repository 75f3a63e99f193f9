package com.bramelor.dialervault.data.model

import java.util.Locale

/**
 * One file kept in the vault; its encrypted bytes live in enc_<id>.bin. A null albumName is the
 * default album, and trashedAt is set while the item sits in the recycle bin.
 */
data class VaultItem(
    val id: String,
    val fileName: String,
    val mediaType: MediaType,
    val mimeType: String,
    val fileSizeBytes: Long,
    val importedAt: Long,
    val albumName: String? = null,
    val isTrashed: Boolean = false,
    val trashedAt: Long? = null,
    val isBackedUp: Boolean = false
) {
    val formattedSize: String
        get() = when {
            fileSizeBytes >= 1024L * 1024L * 1024L -> String.format(Locale.US, "%.2f GB", fileSizeBytes / (1024.0 * 1024.0 * 1024.0))
            fileSizeBytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", fileSizeBytes / (1024.0 * 1024.0))
            fileSizeBytes >= 1024L -> String.format(Locale.US, "%.1f KB", fileSizeBytes / 1024.0)
            else -> "$fileSizeBytes B"
        }
}
