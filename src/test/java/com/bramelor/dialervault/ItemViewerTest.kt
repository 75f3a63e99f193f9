/*
 * Exercises the full-screen item viewer with two PNGs imported into Photos, covering the pager,
 * zoom, decrypted display, sharing, unhide, delete and details. Anything handed to another app is
 * checked by reading back the decrypted copy the app wrote under its cache directory, located by
 * the URI's path. Damaging the vault's `enc_<id>.bin` files checks the message shown for missing
 * or undecryptable items. Native graphics mode lets the images actually be decoded and drawn.
 */
package com.bramelor.dialervault

import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemViewerTest : AppTest() {
    private val repo get() = app.vaultRepository
    /**
     * The two images are built from different arguments, so their bytes and their on-screen
     * content differ.
     */
    private val a = pngOf(8, 0xFFFF0000.toInt()); private val b = pngOf(16, 0xFF00FF00.toInt())
    /**
     * Finds the item by file name and builds the path of its encrypted blob, `enc_<id>.bin`, in
     * the vault directory.
     */
    private fun enc(name: String) = runBlocking { repo.getAllNonTrashedItems() }.first { it.fileName == name }.let { File(repo.getVaultFilesDir(), "enc_${it.id}.bin") }
    private fun swipe(left: Boolean) = compose.onRoot().performTouchInput { if (left) swipeLeft() else swipeRight() }.also { compose.waitForIdle() }
    /** Imports a.png, then b.png (newest first), and opens [name] from the Photos list. */
    private fun open(name: String = "b.png") { openCategory(); pick("a.png" to a); pick("b.png" to b); click(name); waitText(" / 2") }
    /** The last intent the app hands to another app, once one with [action] is there. */
    private fun started(action: String): Intent {
        // Polls the start queue until an intent with the wanted action appears. Any other intents
        // popped along the way are discarded.
        var found: Intent? = null
        compose.waitUntil(5_000) { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }; found != null }
        return found!!
    }
    /**
     * The first Back closes the viewer, so its " / " counter disappears. The second leaves the
     * category list for the home screen.
     */
    private fun home() { tap("Back"); waitGone(" / "); tap("Back"); waitText("Vault Storage") }
    /**
     * The shared URI's path is resolved under the cache directory, so the test reads the same
     * bytes the receiving app would get.
     */
    private fun cached(uri: Uri) = File(app.cacheDir, uri.path!!).readBytes()

    /**
     * b.png was imported last and is listed first, so a.png opens as 2 / 2 and a right swipe shows
     * b.png at 1 / 2. While zoomed in, a left swipe does not change the page. A tap hides the
     * counter and a second tap brings it back.
     */
    @Test
    fun pagerStartsAtTheOpenedItemAndBrowsesTheCategory() {
        open("a.png"); assertTrue(has("2 / 2"))
        swipe(left = false); waitText("1 / 2"); assertTrue(has("b.png"))
        tap("Zoom in"); swipe(left = true); assertTrue(has("1 / 2")); tap("Zoom out")
        compose.onRoot().performTouchInput { click(center) }; waitGone("1 / 2")
        compose.onRoot().performTouchInput { click(center) }; waitText("1 / 2")
        tap("Back"); waitText("New Album")
    }

    @Test
    fun photosShowDecryptedAndOtherFilesOpenDecryptedInAViewer() {
        open(); compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("b.png").fetchSemanticsNodes().isNotEmpty() }
        val song = ByteArray(3000) { it.toByte() }; val notes = "hidden notes".toByteArray()
        home(); openCategory("Music", unlock = false)
        // Importing into Music opens the document picker with ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick("song.mp3" to song, dir = "Music").action)
        click("song.mp3"); waitText("1 / 1"); tap("Play")
        started(Intent.ACTION_VIEW).let { assertArrayEquals(song, cached(it.data!!)) }
        // Launching the viewer sets this flag, which LockTest shows keeps the vault open for one
        // return.
        assertTrue(app.securityManager.isLaunchingExternalIntent)
        home(); openCategory("Documents", unlock = false); pick("notes.txt" to notes, dir = "Documents")
        click("notes.txt"); waitText("DOCUMENTS"); click("Open")
        started(Intent.ACTION_VIEW).let { assertArrayEquals(notes, cached(it.data!!)) }
    }

    /**
     * The chooser wraps an ACTION_SEND whose stream holds b's decrypted bytes and which grants
     * read access to that URI.
     */
    @Test
    fun shareSendsTheDecryptedCopyThroughAChooser() {
        open(); click("Share")
        val send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action); assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(b, cached(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
        assertTrue(app.securityManager.isLaunchingExternalIntent)
    }

    /**
     * Cancel leaves the item in place. Confirming writes b.png to DCIM/Restored on external
     * storage and moves the pager on to a.png. Once the last item is unhidden the empty list
     * shows, and neither the vault nor the trash holds anything.
     */
    @Test
    fun unhideAsksThenRestoresMovesOnAndClosesWhenNoneAreLeft() {
        open(); click("Unhide"); waitText("Unhide file?"); click("Cancel"); waitGone("Unhide file?"); assertTrue(has("1 / 2"))
        click("Unhide"); click("Restore"); waitText("1 / 1"); assertTrue(has("a.png"))
        assertEquals("File unlocked and restored to Gallery!", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(b, File(Environment.getExternalStorageDirectory(), "DCIM/Restored/b.png").readBytes())
        click("Unhide"); click("Restore"); waitText("No items yet")
        assertEquals(emptyList<Any>(), runBlocking { repo.getAllNonTrashedItems() + repo.getTrashedItems() })
    }

    /**
     * Deleting a.png from the end of the list moves the pager to b.png. After both are gone the
     * list is empty and both items are in the trash.
     */
    @Test
    fun deleteAsksThenTrashesMovesOnAndClosesWhenNoneAreLeft() {
        open("a.png"); click("Delete"); waitText("Move to Recycle Bin?"); click("Cancel"); waitGone("Move to Recycle Bin?"); assertTrue(has("2 / 2"))
        click("Delete"); click("Move to Recycle Bin"); waitText("1 / 1"); assertTrue(has("b.png"))
        click("Delete"); click("Move to Recycle Bin"); waitText("No items yet")
        assertEquals(setOf("a.png", "b.png"), runBlocking { repo.getTrashedItems() }.map { it.fileName }.toSet())
    }

    @Test
    fun detailsSheetShowsTheItemFacts() {
        open(); click("Details"); waitText("File details")
        // "Photos (" is matched as a substring because the category line continues after the
        // parenthesis.
        listOf("Photos (", "${b.size} B", "Date imported", "Default Album", "Not backed up").forEach { assertTrue(it, has(it)) }
    }

    @Test
    fun aMissingOrUndecryptableFileShowsAMessage() {
        openCategory(); pick("a.png" to a); pick("b.png" to b)
        // b's blob is removed and a's is replaced by 64 bytes that do not decrypt. Both items must
        // show the same message.
        enc("b.png").delete(); enc("a.png").writeBytes(ByteArray(64))
        click("b.png"); waitText("Unable to open this file")
        swipe(left = true); waitText("2 / 2"); waitText("Unable to open this file")
    }
}
