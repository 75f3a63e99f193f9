/*
 * Exercises a vault category screen through its UI: imports through the system picker, the item
 * list, albums, selection, export and the recycle bin, plus a decoy session. The top-level helpers
 * on AppTest find nodes by text or content description, click them and wait for idle. pick writes
 * files to public storage and answers the Import request as the picker would. The tests check both
 * the screen and the repository: the encrypted files on disk, the decrypted bytes, album names and
 * trashed items. Each image comes from pngOf, so each test file has its own bytes.
 */
package com.bramelor.dialervault

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/** A real PNG of [size] px square in one colour. */
fun pngOf(size: Int, color: Int = 0xFF3366CC.toInt()): ByteArray = ByteArrayOutputStream().also {
    // eraseColor fills every pixel, and PNG is lossless. With one colour, the sizes 8, 16 and 24
    // still yield three different byte arrays.
    Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/**
 * Substring match over the unmerged tree, so text inside a merged row still counts.
 */
fun AppTest.has(t: String) = compose.onAllNodes(hasText(t, substring = true), true).fetchSemanticsNodes().isNotEmpty()
fun AppTest.waitText(t: String) = compose.waitUntil(5_000) { has(t) }
fun AppTest.waitGone(t: String) = compose.waitUntil(5_000) { !has(t) }
/**
 * Takes the first clickable match, which skips non-clickable copies of the same text.
 */
fun AppTest.click(t: String) = compose.onAllNodes(hasText(t) and hasClickAction())[0].performClick().also { compose.waitForIdle() }
fun AppTest.tap(desc: String) = compose.onNodeWithContentDescription(desc).performClick().also { compose.waitForIdle() }

/** Opens the [category] card of the vault home (unlocking the vault first when [unlock]). */
fun AppTest.openCategory(category: String = "Photos", unlock: Boolean = true) {
    if (unlock) unlockVault()
    // Scrolls the home's scrollable container until the card is composed, then clicks it. The wait
    // ends on either the empty-list text or a row's backup status.
    compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(category) and hasClickAction()); click(category)
    compose.waitUntil(5_000) { has("No items yet") || has("Not backed up") }
}

/** Presses Import and answers the picker with [files] written to public storage; returns the picker's intent. */
fun AppTest.pick(vararg files: Pair<String, ByteArray>, dir: String = "Pictures"): Intent {
    // Each file goes under the given public folder, and the folder is created if it is missing.
    val uris = files.map { (n, b) -> Uri.fromFile(File(Environment.getExternalStorageDirectory(), "$dir/$n").apply { parentFile!!.mkdirs(); writeBytes(b) }) }
    tap("Import")
    // Takes the Import request from the activity's started-for-result queue and answers it
    // directly.
    val request = shadowOf(compose.activity).nextStartedActivityForResult
    // The first URI starts the ClipData and the rest are added as items, the form a multi-select
    // result takes.
    val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    // The import bar names the file too; the list row is the one that can be clicked.
    compose.waitUntil(5_000) { compose.onAllNodes(hasText(files.last().first) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    return request.intent
}

// At a width above 320dp Robolectric never idles with a text field in a dialog (robolectric#8460).
@Config(qualifiers = "w320dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CategoryTest : AppTest() {
    private val repo get() = app.vaultRepository
    /**
     * Three sizes give three distinct PNGs.
     */
    private val a = pngOf(8); private val b = pngOf(16); private val c = pngOf(24)
    private fun items() = runBlocking { repo.getAllNonTrashedItems() }
    /**
     * Top edge of the first clickable match; a smaller value sits higher on screen.
     */
    private fun top(t: String) = compose.onAllNodes(hasText(t, substring = true) and hasClickAction())[0].fetchSemanticsNode().boundsInRoot.top
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The i-th clickable node inside the row holding the item name. These tests use 0 for export
     * and 1 for delete.
     */
    private fun button(item: String, i: Int) = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(item, substring = true)))[i]
    private fun longPress(t: String) = compose.onAllNodes(hasText(t) and hasClickAction())[0].performTouchInput { longClick() }.also { compose.waitForIdle() }
    private fun newAlbum(name: String) { click("New Album"); compose.onNode(hasSetTextAction()).performTextReplacement(name); click("Create") }
    private fun left(t: String) = compose.onNode(hasText(t, substring = true), true).fetchSemanticsNode().boundsInRoot.left

    @Test
    fun importEncryptsThePickedPhotosAndRemovesTheOriginals() {
        openCategory()
        val picker = pick("a.png" to a, "b.png" to b)
        assertEquals("image/*", picker.type)
        assertEquals("Encrypted and deleted 2 original items", toast())
        assertFalse(File(Environment.getExternalStorageDirectory(), "Pictures/a.png").exists())
        val byName = items().associateBy { it.fileName }
        listOf("a.png" to a, "b.png" to b).forEach { (n, bytes) ->
            val enc = File(repo.getVaultFilesDir(), "enc_${byName.getValue(n).id}.bin").readBytes()
            // The plain bytes must not appear anywhere in the encrypted file as a contiguous run,
            // yet decryption must give them back exactly.
            assertFalse(enc.toList().windowed(bytes.size).any { it == bytes.toList() })
            assertArrayEquals(bytes, runBlocking { repo.getDecryptedBytes(byName.getValue(n)) })
        }
        assertTrue(has("a.png") && has("b.png"))
    }

    @Test
    fun listShowsNameSizeAndBackupNewestFirstAndOpensTheViewer() {
        openCategory(); assertTrue(has("No items yet"))
        pick("a.png" to a); pick("b.png" to b)
        // b.png was imported last, so it must sit above a.png.
        assertTrue(top("b.png") < top("a.png"))
        runBlocking { repo.markItemsBackedUp(items().filter { it.fileName == "a.png" }.map { it.id }) }
        // Leaving and reopening the category reloads the backup status that was set directly in
        // the repository.
        tap("Back"); click("Photos"); waitText("Backed up")
        // The row shows the exact byte count followed by B, together with the backup status.
        compose.onNode(hasText("a.png", substring = true) and hasText("${a.size} B", substring = true) and hasText("Backed up", substring = true)).assertExists()
        compose.onNode(hasText("b.png", substring = true) and hasText("Not backed up", substring = true)).assertExists()
        // Opening b.png shows it as the first of two in the viewer.
        click("b.png"); waitText("1 / 2")
    }

    @Test
    fun albumsTakeFreeNamesListDefaultFirstFilterAndReceiveImports() {
        openCategory(); pick("a.png" to a)
        // An empty name and both reserved names are refused with a message.
        click("New Album"); click("Create"); waitText("Album name cannot be empty")
        listOf("Default", "Default Album").forEach { newAlbum(it); waitText("\"$it\" is a reserved name") }
        newAlbum("Beach"); waitText("Beach (0)")
        // Default Album (1) is listed to the left of, that is before, the new album.
        assertTrue(left("Default Album (1)") < left("Beach (0)"))
        click("Beach (0)"); waitText("No items yet")
        // An import made while Beach is selected goes into Beach.
        pick("c.png" to c); waitText("Beach (1)")
        assertFalse(has("a.png")); assertEquals("Beach", items().first { it.fileName == "c.png" }.albumName)
        click("Default Album (1)"); waitText("a.png"); assertFalse(has("c.png"))
    }

    @Test
    fun longPressSelectsAndMovesTheSelectionToAnAlbum() {
        openCategory(); pick("a.png" to a, "b.png" to b, "c.png" to c); newAlbum("Beach"); waitText("Beach (0)")
        longPress("a.png"); waitText("1 selected")
        // Clicking c.png twice deselects it again, leaving a and b selected.
        click("b.png"); waitText("2 selected"); click("c.png"); waitText("3 selected"); click("c.png"); waitText("2 selected")
        // Both selected items move, so Beach (2) and the Default Album keeps only c.png.
        tap("Move to album"); click("Beach"); waitText("Beach (2)")
        assertEquals("Moved to \"Beach\"", toast()); assertTrue(has("Default Album (1)")); assertFalse(has("a.png") || has("selected"))
        // A long press on a.png inside Beach selects it alone, and the move returns it to the
        // Default Album.
        click("Beach (2)"); waitText("a.png"); longPress("a.png"); tap("Move to album"); click("Default Album"); waitText("Beach (1)")
        assertEquals("Default Album", items().first { it.fileName == "a.png" }.albumName)
    }

    @Test
    fun deletingAnAlbumKeepsItsItemsInTheDefaultAlbumOrTrashesThem() {
        openCategory(); newAlbum("Beach"); waitText("Beach (0)"); click("Beach (0)"); pick("a.png" to a)
        // Keep items sends the album's items to the Default Album.
        tap("Delete album Beach"); click("Keep items"); waitGone("Beach (")
        waitText("Default Album (1)"); assertTrue(has("a.png"))
        newAlbum("Trips"); waitText("Trips (0)"); click("Trips (0)"); pick("b.png" to b)
        // Trash items sends them to the recycle bin instead, leaving one item in each place.
        tap("Delete album Trips"); click("Trash items"); waitGone("Trips (")
        assertEquals(listOf("a.png"), items().map { it.fileName }); assertEquals(listOf("b.png"), runBlocking { repo.getTrashedItems() }.map { it.fileName })
    }

    @Test
    fun exportWritesTheDecryptedFileToTheChosenDocument() {
        openCategory(); pick("a.png" to a)
        // Button 0 in the a.png row starts the export.
        button("a.png", 0).performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action); assertEquals("a.png", request.getStringExtra(Intent.EXTRA_TITLE))
        // The flag is already set when the document request is started.
        assertTrue(app.securityManager.isLaunchingExternalIntent)
        val out = File(app.cacheDir, "out.png")
        // Answering with a file URI lets the app write the decrypted bytes there; the wait polls
        // the file length.
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        compose.waitUntil(5_000) { out.length() == a.size.toLong() }
        assertArrayEquals(a, out.readBytes())
    }

    @Test
    fun deleteAndMultiSelectDeleteMoveItemsToTheRecycleBin() {
        openCategory(); pick("a.png" to a, "b.png" to b, "c.png" to c)
        // Button 1 in the row moves a single item to the recycle bin.
        button("a.png", 1).performClick(); waitGone("a.png"); assertEquals("Moved to Recycle Bin", toast())
        longPress("b.png"); click("c.png"); waitText("2 selected"); tap("Delete selected"); waitText("No items yet")
        assertEquals("Moved 2 items to Recycle Bin", toast())
        assertEquals(setOf("a.png", "b.png", "c.png"), runBlocking { repo.getTrashedItems() }.map { it.fileName }.toSet())
    }

    @Test
    fun aDecoySessionListsNothing() {
        // The photo is hidden before any PIN exists. Dialling the fake PIN then opens a vault
        // whose Photos category shows neither the item nor the Default Album.
        hideFile("a.png", a); setPin(); runBlocking { app.securityManager.setFakePin("9999") }
        dial("#9999#"); waitText("Vault"); click("Photos"); waitText("No items yet"); assertFalse(has("Default Album") || has("a.png"))
    }
}
