/*
 * Tests VaultRepository's import, album, trash, export, unhide and backup bookkeeping directly
 * against the app's repository under Robolectric. Most tests start from importTwo, which writes
 * two known byte arrays to public storage and imports them. They then check the encrypted files in
 * the vault directory, the decrypted bytes and the counts and sizes the repository reports.
 * Expected totals follow from the payloads: 6000 + 3000 = 9000 bytes.
 */
package com.bramelor.dialervault

import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.bramelor.dialervault.data.model.MediaType.PHOTO
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.stubs.StandInsRule
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VaultRepositoryTest {
    @get:Rule val standIns = StandInsRule()
    private val app get() = ApplicationProvider.getApplicationContext<DialerVaultApp>()
    private val repo get() = app.vaultRepository
    private val ext get() = Environment.getExternalStorageDirectory()
    /**
     * Two payloads with different sizes and patterns, so per-item sizes and totals tell the files
     * apart.
     */
    private val plain = mapOf("a.jpg" to ByteArray(6000) { (it * 7).toByte() }, "b.jpg" to ByteArray(3000) { (it * 13 + 1).toByte() })

    /** Writes a.jpg and b.jpg to public storage and imports them as photos; returns them by name. */
    private fun importTwo(): Map<String, VaultItem> = runBlocking {
        val files = listOf(File(ext, "Pictures/a.jpg"), File(ext, "DCIM/b.jpg"))
        files.forEach { it.parentFile!!.mkdirs(); it.writeBytes(plain.getValue(it.name)) }
        // importFiles returns a flow of progress events; collecting it into a list runs the whole
        // import, and current must count 1, then 2.
        val events = repo.importFiles(files.map { Uri.fromFile(it) }, PHOTO).toList()
        assertEquals(listOf(1, 2), events.map { it.current })
        files.forEach { assertFalse(it.exists()) }
        repo.getAllNonTrashedItems().associateBy { it.fileName }
    }

    private fun enc(item: VaultItem) = File(repo.getVaultFilesDir(), "enc_${item.id}.bin")

    /**
     * Checks every offset for part; used to show that the first 64 plain bytes do not appear in
     * the stored file.
     */
    private fun ByteArray.holds(part: ByteArray) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }

    @Test
    fun importEncryptsAndDeletesTheOriginals() = runBlocking {
        val items = importTwo()
        assertEquals(setOf("a.jpg", "b.jpg"), items.keys)
        for ((name, item) in items) {
            val stored = enc(item).readBytes()
            assertFalse(stored.holds(plain.getValue(name).copyOfRange(0, 64)))
            assertArrayEquals(plain[name], repo.getDecryptedBytes(item))
            assertEquals(plain.getValue(name).size.toLong(), item.fileSizeBytes)
        }
        assertEquals(2, repo.getCategoryCounts()[PHOTO])
        assertEquals(9000L, repo.getTotalStorageBytes())
        assertEquals(2, repo.getAlbums(PHOTO).single().itemCount)
        // A new VaultRepository on the same context still sees both items, so the item records
        // outlive the app's instance.
        assertEquals(2, VaultRepository(app).getAllNonTrashedItems().size)
    }

    @Test
    fun albumsAreCreatedMovedIntoAndDeleted() = runBlocking {
        val items = importTwo()
        repo.createAlbum("Trips", PHOTO); repo.createAlbum("Default", PHOTO)
        // Creating Default adds no new album; the list holds Default Album with both photos, then
        // the empty Trips.
        assertEquals(listOf("Default Album" to 2, "Trips" to 0), repo.getAlbums(PHOTO).map { it.name to it.itemCount })
        repo.moveToAlbum(listOf(items.getValue("a.jpg")), "Trips")
        assertEquals(listOf("a.jpg"), repo.getItemsByAlbum(PHOTO, "Trips").map { it.fileName })
        // A null album name returns the items left in the default album.
        assertEquals(listOf("b.jpg"), repo.getItemsByAlbum(PHOTO, null).map { it.fileName })
        // Deleting Default Album, even with deleteItems, keeps it and its photo; deleting Trips
        // without deleteItems returns a.jpg to Default Album.
        repo.deleteAlbum("Default Album", PHOTO, deleteItems = true)
        repo.deleteAlbum("Trips", PHOTO)
        assertEquals(listOf("Default Album" to 2), repo.getAlbums(PHOTO).map { it.name to it.itemCount })
        repo.moveToAlbum(listOf(items.getValue("b.jpg")), "Old")
        // With deleteItems, b.jpg goes to the trash rather than being erased.
        repo.deleteAlbum("Old", PHOTO, deleteItems = true)
        assertEquals(listOf("b.jpg"), repo.getTrashedItems().map { it.fileName })
        // The name Default also selects the default album, which now holds only a.jpg.
        assertEquals(listOf("a.jpg"), repo.getItemsByAlbum(PHOTO, "Default").map { it.fileName })
    }

    @Test
    fun trashAndRestore() = runBlocking {
        val a = importTwo().getValue("a.jpg")
        repo.moveToTrash(a)
        assertEquals(listOf("b.jpg"), repo.getAllNonTrashedItems().map { it.fileName })
        // trashedAt is set on trashing and cleared by restoreFromTrash, and category counts skip
        // trashed items.
        assertNotNull(repo.getTrashedItems().single().trashedAt)
        assertEquals(1, repo.getCategoryCounts()[PHOTO])
        repo.restoreFromTrash(a)
        assertEquals(0, repo.getTrashedCount())
        assertNull(repo.getItemsByIds(listOf(a.id)).single().trashedAt)
        assertEquals(2, repo.getAllNonTrashedItems().size)
    }

    @Test
    fun shredAndEmptyTrashRemoveTheEncryptedFiles() = runBlocking {
        val items = importTwo().values.toList()
        // permanentlyDelete works on an untrashed item, and emptyTrash shreds what
        // batchMoveToTrash put there; afterwards neither id resolves.
        repo.permanentlyDelete(items[0])
        assertFalse(enc(items[0]).exists())
        repo.batchMoveToTrash(listOf(items[1]))
        repo.emptyTrash()
        assertFalse(enc(items[1]).exists())
        assertEquals(0, repo.getTrashedCount())
        assertTrue(repo.getItemsByIds(items.map { it.id }).isEmpty())
    }

    @Test
    fun exportWritesTheOriginalBytesToTheDocument() = runBlocking {
        val a = importTwo().getValue("a.jpg")
        val doc = Uri.parse("content://com.android.providers.downloads.documents/document/42")
        // Robolectric's content resolver shadow sends writes for this document URI into the
        // in-memory stream.
        val out = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(doc, it) }
        assertTrue(repo.exportItem(a, doc))
        assertArrayEquals(plain["a.jpg"], out.toByteArray())
        // Export writes the decrypted bytes out but leaves both items in the vault.
        assertEquals(2, repo.getAllNonTrashedItems().size)
    }

    @Test
    fun unhideWritesThePublicFileAndLeavesTheVault() = runBlocking {
        val a = importTwo().getValue("a.jpg")
        assertTrue(repo.unhideItem(a))
        // Unhiding writes to DCIM/Restored under the original name, then removes the encrypted
        // copy and the item.
        assertArrayEquals(plain["a.jpg"], File(ext, "DCIM/Restored/a.jpg").readBytes())
        assertFalse(enc(a).exists())
        assertEquals(listOf("b.jpg"), repo.getAllNonTrashedItems().map { it.fileName })
    }

    @Test
    fun backupStatsCountBackedUpAndPendingItems() = runBlocking {
        val items = importTwo()
        repo.markItemsBackedUp(listOf(items.getValue("a.jpg").id))
        val s = repo.getBackupStats()
        // Marking a.jpg backed up splits 2 items / 9000 bytes into 1 / 6000 backed up and 1 / 3000
        // pending; a trashed item leaves the stats.
        assertEquals(listOf(2, 1, 1), listOf(s.totalItems, s.backedUpItems, s.pendingItems))
        assertEquals(listOf(9000L, 6000L, 3000L), listOf(s.totalBytes, s.backedUpBytes, s.pendingBytes))
        repo.moveToTrash(items.getValue("b.jpg"))
        assertEquals(1, repo.getBackupStats().totalItems)
        assertEquals(listOf("a.jpg"), repo.getBackedUpItems().map { it.fileName })
    }
}
