/*
 * Drives the vault's Recycle Bin and Share App screens with Compose UI tests on Robolectric, then
 * checks the result both on screen and in the repository and vault directory. Each test hides
 * files with hideFile and trashes some with moveToTrash. It then unlocks, scrolls to a home entry
 * and opens it, and clicks and waits on visible texts. The helpers poll the semantics tree for up
 * to five seconds instead of sleeping. Native graphics mode lets the Share App test render the
 * window and read its QR code.
 */
package com.bramelor.dialervault

import android.os.Environment
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.*
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.stubs.StandIns
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecycleBinTest : AppTest() {
    private val repo get() = app.vaultRepository
    private val bytes = ByteArray(1500) { (it * 3).toByte() }
    /**
     * Searches the unmerged tree (the true argument), so text inside a merged clickable row is
     * still found; a substring match is enough.
     */
    private fun has(t: String) = compose.onAllNodes(hasText(t, substring = true), true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = compose.waitUntil(5_000) { has(t) }
    private fun waitGone(t: String) = compose.waitUntil(5_000) { !has(t) }
    /**
     * Takes the first clickable node whose own or descendant text is exactly t, so a label inside
     * a card still hits its clickable parent; waiting for idle lets the next check see the result.
     */
    private fun click(t: String) = compose.onAllNodes(hasClickAction() and (hasText(t) or hasAnyDescendant(hasText(t))))[0].performClick().also { compose.waitForIdle() }
    private fun open(entry: String) {
        unlockVault(); compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(entry)); click(entry)
    }
    /**
     * Hides each name with the same 1500-byte payload and trashes it, returning the items in
     * argument order.
     */
    private fun trash(vararg names: String) = names.map { hideFile(it, bytes).also { i -> runBlocking { repo.moveToTrash(i) } } }
    /**
     * Where the repository keeps an item's encrypted copy; its existence shows whether a restore
     * or shred removed it.
     */
    private fun enc(i: VaultItem) = File(repo.getVaultFilesDir(), "enc_${i.id}.bin")
    /**
     * Names of every item still held, trashed or not; a restored or shredded item drops out of
     * both lists.
     */
    private fun inVault() = runBlocking { repo.getAllNonTrashedItems() + repo.getTrashedItems() }.map { it.fileName }

    @Test
    fun binListsTheTrashedItemsWithTheirCount() {
        trash("a.jpg", "b.jpg"); hideFile("c.jpg", bytes)
        open("Recycle Bin"); waitText("a.jpg")
        assertTrue(has("b.jpg")); assertTrue(has("2 in trash")); assertFalse(has("c.jpg")); assertFalse(has("Recycle bin is empty"))
    }

    @Test
    fun restorePutsTheFileBackInPublicStorage() {
        val (a, lost) = trash("a.jpg", "b.jpg")
        // b's vault file is gone: its restore fails and it stays in the trash.
        enc(lost).delete()
        open("Recycle Bin"); waitText("a.jpg")
        // Both Restore buttons are pressed, the second first; only a.jpg should then leave the
        // list, leaving 1 in trash.
        compose.onAllNodesWithContentDescription("Restore").let { it[1].performClick(); compose.waitForIdle(); it[0].performClick() }
        waitGone("a.jpg"); assertTrue(has("1 in trash"))
        assertArrayEquals(bytes, File(Environment.getExternalStorageDirectory(), "DCIM/Restored/a.jpg").readBytes())
        assertFalse(enc(a).exists()); assertEquals(listOf("b.jpg"), inVault())
    }

    @Test
    fun shredAsksThenDeletesForGood() {
        val items = trash("a.jpg", "b.jpg")
        open("Recycle Bin"); waitText("a.jpg")
        compose.onAllNodesWithContentDescription("Shred")[0].performClick(); waitText("Shred file?")
        click("Cancel"); waitGone("Shred file?"); assertEquals(2, inVault().size)
        compose.onAllNodesWithContentDescription("Shred")[0].performClick(); waitText("Shred file?")
        // The dialog names the file that the first Shred button targets, so partitioning on that
        // text finds the shredded item without relying on list order.
        val (gone, kept) = items.partition { has("\"${it.fileName}\" will be deleted") }
        click("Delete Forever"); waitGone(gone[0].fileName)
        assertFalse(enc(gone[0]).exists()); assertTrue(enc(kept[0]).exists()); assertEquals(listOf(kept[0].fileName), inVault())
        assertTrue(has("1 in trash"))
    }

    @Test
    fun emptyTrashShredsAllAfterAConfirm() {
        val items = trash("a.jpg", "b.jpg")
        open("Recycle Bin"); waitText("a.jpg")
        click("Empty Trash"); waitText("Empty trash?"); assertEquals(2, inVault().size)
        click("Empty"); waitText("Recycle bin is empty")
        assertTrue(has("0 in trash")); assertTrue(items.none { enc(it).exists() }); assertEquals(emptyList<String>(), inVault())
    }

    @Test
    fun shareAppShowsAQrCodeOfTheDownloadPage() {
        open("Share App")
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("QR Code").fetchSemanticsNodes().isNotEmpty() }
        val v = compose.activity.window.decorView
        // Draws the whole decor view on the UI thread into an ARGB bitmap, so the QR code is read
        // from rendered pixels.
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { compose.runOnUiThread { v.draw(Canvas(it)) } }
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // decode throws if no QR code is found in the screen's luminance, which fails the test.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        assertEquals(StandIns.updates.downloadPage, text)
        compose.onNodeWithContentDescription("Back").performClick(); waitText("Vault Storage")
    }
}
