/*
 * Drives the cloud backup sheet through Compose UI actions against the `cloud` server object, then
 * checks both the messages on screen and the files that server writes. The server keeps one
 * directory per recovery email, holding a `manifest.json` and one `<item id>.enc` blob per
 * uploaded item. Tests set the recovery email directly through the security manager and hide files
 * through the base class. Before the sheet can open, the home screen must be scrolled to its cloud
 * card, and `openSheet` waits for "Backup All" so that later steps act only on a composed sheet.
 * Any test that turns `cloud.up` off relies on the `@After` hook to turn it back on.
 */
package com.bramelor.dialervault

import android.text.format.Formatter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.stubs.StandIns
import com.bramelor.dialervault.ui.vault.dialogs.createCloudBackupManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.File

// At a width above 320dp Robolectric never idles with a text field in a dialog (robolectric#8460).
@Config(qualifiers = "w320dp-h891dp")
class CloudBackupTest : AppTest() {
    /**
     * The same `cloud` object serves every test here, which is why `serverUp` restores its `up`
     * flag after each one.
     */
    private val cloud = StandIns.cloud

    /**
     * JUnit runs this after every test, failed ones included, so a test that takes the server down
     * cannot leave the next test seeing it offline.
     */
    @After fun serverUp() { cloud.up = true }

    /**
     * True when at least one node carries the text. With `sub` set, the text only has to appear
     * inside a longer label such as "Pending: 2 files (…)".
     */
    private fun shown(text: String, sub: Boolean = false) = compose.onAllNodes(hasText(text, substring = sub)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fails the test if the text is still absent after five seconds.
     */
    private fun await(text: String, sub: Boolean = false) = compose.waitUntil(5_000) { shown(text, sub) }
    /**
     * Clicks the first clickable node whose text matches exactly. Where a label appears twice, as
     * "Restore" does, `restore` picks the last match instead.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    /**
     * `runBlocking` makes the email save finish before the next UI step, since uploads and
     * restores are filed under this email.
     */
    private fun email(e: String) = runBlocking { app.securityManager.setRecoveryEmailOnly(e) }
    /**
     * Where the server stores an item's upload. Tests also write here directly to simulate a copy
     * the server already holds.
     */
    private fun blob(e: String, item: VaultItem) = File(cloud.emailDir(e), "${item.id}.enc")
    /** A cloud manager as a fresh session has it: the backend not looked up yet. */
    private fun freshManager() = createCloudBackupManager(app, app.vaultRepository, app.securityManager)

    /** Sets each item's recorded size in the vault index, as a huge file would have. */
    private fun recordSize(bytes: Long, vararg items: VaultItem) {
        // Rewrites the vault index JSON in place. Each entry whose `id` matches one of `items`
        // gets a new `fileSizeBytes`, while the encrypted files on disk stay a few bytes long.
        val index = app.vaultRepository.getActiveIndexFile()
        val doc = JSONObject(index.readText())
        val arr = doc.getJSONArray("items")
        for (i in 0 until arr.length()) arr.getJSONObject(i).let { if (items.any { x -> x.id == it.getString("id") }) it.put("fileSizeBytes", bytes) }
        index.writeText(doc.toString())
        // Reloads metadata so the repository sees the rewritten sizes. Without this, the quota
        // check would still see the real small sizes.
        app.vaultRepository.loadMetadata()
    }

    /** Opens the restore dialog if it is not up, types [pin] and confirms, until [then] shows. */
    private fun restore(pin: String, then: String) {
        // A text field on screen means the PIN dialog is still open after a failed attempt. The
        // sheet's "Restore" button is therefore clicked only when no field is present.
        if (compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty()) click("Restore")
        compose.onNode(hasSetTextAction()).performTextReplacement(pin)
        // Both the sheet and the dialog show a clickable "Restore", and the dialog's confirm
        // button is the last of them in the tree.
        compose.onAllNodes(hasText("Restore") and hasClickAction()).onLast().performClick()
        await(then)
    }

    private fun toCloudCard() {
        // Scrolls the home list to item index 7, which brings the cloud card into composition.
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(7)
        // Each poll advances the main clock by one frame so the lazy list can compose and settle.
        // The wait ends once the card's "Pending:" line appears.
        compose.waitUntil(5_000) { compose.mainClock.advanceTimeByFrame(); shown("Pending:", sub = true) }
    }

    /** Unlocks the vault and opens the cloud sheet from the home's cloud card. */
    private fun openSheet(unlock: Boolean = true) {
        // The caller passes false when the vault is already unlocked, as
        // `serverStatusFromTheConfigDocument` does before it reads the card.
        if (unlock) unlockVault()
        toCloudCard()
        compose.onNode(hasText("Cloud Backup") and hasClickAction()).performClick()
        await("Backup All")
    }

    /**
     * The server is down during unlock, so the card must report it offline. After the server comes
     * back, opening the sheet must show the version from the config document and no offline text.
     */
    @Test
    fun serverStatusFromTheConfigDocument() {
        setPin()
        cloud.up = false
        unlockVault()
        toCloudCard()
        await("Server offline or unreachable")
        cloud.up = true
        openSheet(unlock = false)
        await("Cloud Connected (v1.0)")
        assertFalse(shown("Server offline or unreachable"))
    }

    /**
     * b already has a one-byte blob on the server, so only a is uploaded ("1 files"). b's blob
     * still holds 7 afterwards, which shows it was not overwritten, yet the manifest names both
     * ids and both items count as backed up.
     */
    @Test
    fun backupAllUploadsWhatTheServerLacks() {
        setPin()
        val e = "all@test.io"
        email(e)
        val a = hideFile("a.jpg", ByteArray(3000) { 1 })
        val b = hideFile("b.jpg", ByteArray(2000) { 2 })
        // Creates the email's directory first, because the server has written nothing for this
        // email yet.
        blob(e, b).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(7)) }
        openSheet()
        click("Backup All")
        await("Backup complete! 1 files synced to Cloud.")
        // The server gets the vault's encrypted file as stored, never the plain bytes.
        assertTrue(blob(e, a).readBytes().contentEquals(app.vaultRepository.getEncryptedFile(a).readBytes()))
        assertTrue(blob(e, b).readBytes().contentEquals(byteArrayOf(7)))
        val manifest = File(cloud.emailDir(e), "manifest.json").readText()
        assertTrue(a.id in manifest && b.id in manifest)
        assertTrue(runBlocking { app.vaultRepository.getAllNonTrashedItems() }.all { it.isBackedUp })
    }

    /**
     * Without an email, tapping an item's button uploads nothing. With an email, only the tapped
     * item is uploaded, and b keeps its own back-up button.
     */
    @Test
    fun backUpOneItem() {
        setPin()
        val e = "one@test.io"
        val a = hideFile("a.jpg", ByteArray(1000) { 1 })
        val b = hideFile("b.jpg", ByteArray(1000) { 2 })
        openSheet()
        // Kept as a lambda so the same tap can be repeated once the email is set.
        val backUpA = { compose.onNode(hasContentDescription("Back up a.jpg")).performClick() }
        backUpA()
        await("Please set your Recovery Email in Settings first.")
        assertFalse(cloud.emailDir(e).exists())
        email(e)
        backUpA()
        await("Backup complete! 1 files synced to Cloud.")
        assertTrue(blob(e, a).exists() && File(cloud.emailDir(e), "manifest.json").exists())
        assertFalse(blob(e, b).exists())
        compose.onNode(hasContentDescription("Back up b.jpg")).assertExists()
        // A fresh session's manager uploads to the backend too.
        assertTrue(runBlocking { freshManager().performBackupForItems(listOf(b)) {} })
        assertTrue(blob(e, b).exists())
    }

    @Test
    fun backupAllNeedsAnEmailAndStopsAtTheQuota() {
        setPin()
        val e = "quota@test.io"
        val a = hideFile("a.jpg", ByteArray(1000) { 1 })
        val b = hideFile("b.jpg", ByteArray(1000) { 2 })
        // 600 × 1024 × 1024 = 629,145,600 bytes, which the app displays as "600.0 MB".
        recordSize(600L * 1024 * 1024, a, b)
        blob(e, b).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(7)) }
        openSheet()
        click("Backup All")
        await("Please set your Recovery Email in Settings first.")
        email(e)
        click("Backup All")
        // b, already on the server, counts towards the 1 GB.
        await("Not enough cloud storage for a.jpg (600.0 MB). Please increase your storage limit.")
        assertFalse(blob(e, a).exists())
    }

    /**
     * Four files are backed up, and three of them are then deleted from the vault. A wrong PIN is
     * rejected first. The right PIN with an email that has no backup finds no index. The right
     * email restores all four.
     */
    @Test
    fun restoreAsksForThePinAndBringsTheFilesBack() {
        setPin()
        val e = "restore@test.io"
        email(e)
        // r1, r2 and r3 each hold ten bytes of 0, 1 and 2 respectively, so every restored file can
        // be matched by its content.
        val lost = (1..3).map { i -> hideFile("r$i.jpg", ByteArray(10) { (i - 1).toByte() }) }
        val kept = hideFile("k.jpg", byteArrayOf(5))
        openSheet()
        click("Backup All")
        await("Backup complete! 4 files synced to Cloud.")
        // Changing the server copy of kept lets the check below tell whether restore replaced a
        // file that was still in the vault.
        blob(e, kept).writeBytes(byteArrayOf(7))
        runBlocking { lost.forEach { app.vaultRepository.permanentlyDelete(it) } }
        // Points the restore at an email with no backup, so the attempt with the right PIN reaches
        // the index lookup and fails there.
        email("none@test.io")
        restore("9999", "PIN does not match")
        restore("1234", "No Cloud Index found for none@test.io. No backup exists.")
        email(e)
        restore("1234", "Restore complete! 4 assets recovered with complete folder hierarchy.")
        val restored = runBlocking { app.vaultRepository.getAllNonTrashedItems() }
        // k.jpg comes first, followed by r3, r2 and r1: the order `getAllNonTrashedItems` returns
        // after the restore.
        assertEquals(listOf("k.jpg", "r3.jpg", "r2.jpg", "r1.jpg"), restored.map { it.fileName })
        // Each file opens with the bytes it was backed up with; the one still in the vault is kept.
        val opened = restored.map { runBlocking { app.vaultRepository.getDecryptedBytes(it) }!!.toList() }
        // Expected contents: k.jpg still holds 5, not the 7 written to its blob, and r3, r2 and r1
        // hold ten bytes each of 2, 1 and 0.
        assertEquals(listOf(listOf(5.toByte())) + (2 downTo 0).map { i -> List(10) { i.toByte() } }, opened)
        await("Backed up: 4 files", sub = true)
        // A fresh session's manager restores from the backend too.
        assertTrue(runBlocking { freshManager().performRestore(e) {} })
        // A file the cloud no longer has fails the restore.
        runBlocking { app.vaultRepository.permanentlyDelete(restored.last()) }; blob(e, restored.last()).delete()
        assertFalse(runBlocking { freshManager().performRestore(e) {} })
    }

    /**
     * Two files of 3000 and 2000 bytes give 5000 bytes in the cloud. The status lines must reflect
     * that total, the 2-of-2 count and a last-backup time above zero.
     */
    @Test
    fun statusAfterABackup() {
        setPin()
        email("status@test.io")
        hideFile("a.jpg", ByteArray(3000) { 1 }); hideFile("b.jpg", ByteArray(2000) { 2 })
        openSheet()
        assertTrue(shown("Last backup: Never") && shown("Pending: 2 files", sub = true))
        // `onNode` fails if more than one node matches, so this is the sheet's only toggle. The
        // wait then ensures the enabled setting is saved before the backup starts.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(5_000) { runBlocking { app.securityManager.isCloudBackupEnabled.first() } }
        click("Backup All")
        await("Backup complete! 2 files synced to Cloud.")
        // Formats the size with the same `Formatter` the app uses, so the expected text matches
        // whatever locale and units the device applies.
        val size = Formatter.formatFileSize(app, 5000)
        compose.waitUntil(5_000) { !shown("Last backup: Never") }
        await("In cloud: $size \u2022 2 of 2 files backed up")
        assertEquals(5000L, runBlocking { app.securityManager.cloudStorageUsedBytes.first() })
        assertTrue(runBlocking { app.securityManager.lastBackupTime.first() }!! > 0)
        listOf("Backed up: 2 files ($size)", "Pending: 0 files (${Formatter.formatFileSize(app, 0)})", "$size of 1 GB used", "Cloud Connected (v1.0)")
            .forEach { assertTrue(it, shown(it)) }
    }
}
