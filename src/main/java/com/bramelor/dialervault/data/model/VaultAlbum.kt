/*
 * Summary of one album: name, media category, item count and an optional cover item, which
 * defaults to null.
 */
package com.bramelor.dialervault.data.model

data class VaultAlbum(
    val name: String,
    val mediaType: MediaType,
    val itemCount: Int,
    val coverItem: VaultItem? = null
)
