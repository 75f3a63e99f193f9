package com.bramelor.dialervault.data.repository

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.Gson
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultAlbum
import com.bramelor.dialervault.data.model.VaultItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@SuppressLint("StaticFieldLeak")
class VaultRepository(private val context: Context) {
    private val gson = Gson()
    /**
     * Guards cachedItems and customAlbums; every read and write below holds it.
     */
    private val mutex = Mutex()

    private val encryptedKey = ensureEncryptedKey()
    private val metadataFile = ensureInternalFile(context.filesDir, "vault_metadata.enc")
    private val indexFile = ensureInternalFile(context.filesDir, "vault_index.json")

    private val cachedItems = mutableListOf<VaultItem>()
    private val customAlbums = mutableMapOf<MediaType, MutableSet<String>>()

    // A null album name, "Default Album" and "Default" all denote the default album.
    suspend fun getItemsByAlbum(mediaType: MediaType, albumName: String?) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val matched = cachedItems.filter { item ->
                !item.isTrashed && item.mediaType == mediaType && when {
                    albumName == null || albumName == "Default Album" || albumName == "Default" -> item.albumName == null || item.albumName == "Default Album" || item.albumName == "Default"
                    else -> item.albumName == albumName
                }
            }
            // filter builds a new list, so callers never see later changes to cachedItems.
            matched
        }
    }

    suspend fun getAlbums(mediaType: MediaType): List<VaultAlbum> = withContext(Dispatchers.IO) {
        mutex.withLock {
            val allActive = cachedItems.filter { !it.isTrashed && it.mediaType == mediaType }
            val albums = mutableListOf<VaultAlbum>()

            val defaultItems = allActive.filter { it.albumName == null || it.albumName == "Default Album" || it.albumName == "Default" }
            albums.add(VaultAlbum("Default Album", mediaType, defaultItems.size, defaultItems.firstOrNull()))

            // A set, so a name that is both on items and created manually is listed once. Albums
            // made by createAlbum show with count 0 until items use them.
            val explicitCustomNames = mutableSetOf<String>()
            allActive.mapNotNull { it.albumName }.filter { it != "Default Album" && it != "Default" }.forEach { explicitCustomNames.add(it) }
            val manualMetadataSet = customAlbums[mediaType]
            manualMetadataSet?.filter { it != "Default Album" && it != "Default" }?.forEach { explicitCustomNames.add(it) }

            // Default Album is always first, even with zero items and a null cover; custom names
            // follow alphabetically.
            for (name in explicitCustomNames.sorted()) {
                val items = allActive.filter { it.albumName == name }
                albums.add(VaultAlbum(name, mediaType, items.size, items.firstOrNull()))
            }
            return@withLock albums
        }
    }

    suspend fun createAlbum(name: String, mediaType: MediaType) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // The reserved default names are never stored, and this return skips saveMetadata.
                if (name == "Default Album" || name == "Default") return@withContext
                customAlbums.getOrPut(mediaType) { mutableSetOf() }.add(name)
                saveMetadata()
            }
        }
    }

    suspend fun deleteAlbum(name: String, mediaType: MediaType, deleteItems: Boolean = false) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (name == "Default Album" || name == "Default") return@withContext
                customAlbums[mediaType]?.remove(name)
                // Index loop so each match can be swapped for its copy in place. Trashed items in
                // the album match too; with deleteItems their trashedTime is reset to now.
                for (i in cachedItems.indices) {
                    if (cachedItems[i].mediaType == mediaType && cachedItems[i].albumName == name) {
                        if (deleteItems) {
                            cachedItems[i] = cachedItems[i].copy(isTrashed = true, trashedTime = System.currentTimeMillis())
                        } else {
                            // Kept items fall back to the default album rather than being lost.
                            cachedItems[i] = cachedItems[i].copy(albumName = "Default Album")
                        }
                    }
                }
                saveMetadata()
            }
        }
    }

}
