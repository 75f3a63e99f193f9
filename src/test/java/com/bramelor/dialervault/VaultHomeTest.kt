/*
 * Exercises the vault home screen and its Settings dialogs with Compose UI tests on Robolectric,
 * checking both what is shown and what SecurityManager or the repository stores afterwards. Tests
 * seed files with hideFile and reach the home screen with unlockVault or by dialing a code. They
 * then navigate by clicking labels, scrolling the home list and pressing back. The shared helpers
 * poll semantics text for up to five seconds, so each step waits for the screen it expects before
 * asserting.
 */
package com.bramelor.dialervault

import android.graphics.Color
import androidx.compose.ui.test.*
import com.bramelor.dialervault.data.model.MediaType.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VaultHomeTest : AppTest() {
    private val sm get() = app.securityManager
    private fun has(t: String) = compose.onAllNodes(hasText(t, substring = true), true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = compose.waitUntil(5_000) { has(t) }
    private fun waitGone(t: String) = compose.waitUntil(5_000) { !has(t) }
    private fun click(t: String) = compose.onAllNodes(hasClickAction() and (hasText(t) or hasAnyDescendant(hasText(t))))[0].performClick().also { compose.waitForIdle() }
    private fun scrollTo(t: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t, substring = true))
    /**
     * Back is dispatched on the UI thread through the activity's OnBackPressedDispatcher, the path
     * a system back press takes.
     */
    private fun back() { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
    /**
     * Finds the editable field whose text or label matches and replaces its whole content instead
     * of appending to it.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /**
     * The Fake PIN settings row carries its status in the same node, so both texts must match one
     * node.
     */
    private fun fakeStatus(t: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText("Fake PIN") and hasText(t)).fetchSemanticsNodes().isNotEmpty() }
    private fun settings(entry: String) {
        compose.onNodeWithContentDescription("Settings").performClick(); waitText(entry); click(entry)
    }

    @Test
    fun homeShowsTheVaultAndOpensEachPart() {
        hideFile("a.jpg", ByteArray(2048), PHOTO); hideFile("b.pdf", ByteArray(3000), DOCUMENT); hideFile("c.mp3", ByteArray(100), AUDIO)
        runBlocking { app.vaultRepository.moveToTrash(hideFile("d.zip", ByteArray(1000), ARCHIVE)) }
        unlockVault()
        waitText("3 items")
        // Sizes use decimal units: 2048 + 3000 + 100 = 5148 bytes shows as 5.15 kB and 2048 as
        // 2.05 kB; the trashed d.zip counts in neither the total nor the 3 items.
        listOf("5.15 kB", "2.05 kB", "3.00 kB", "100 B").forEach { assertTrue(it, has(it)) }
        listOf("Photos" to "1", "Videos" to "0", "Music" to "1", "Documents" to "1").forEach { (c, n) ->
            compose.onNode(hasClickAction() and hasText(c) and hasText(n)).assertExists()
        }
        click("Photos"); waitText("a.jpg"); back(); waitText("Vault Storage")
        scrollTo("1 in trash"); click("Recycle Bin"); waitText("d.zip"); back(); waitText("Vault Storage")
        scrollTo("Intruder Alerts"); click("Intruder Alerts"); waitGone("Vault Storage"); assertTrue(has("Intruder Alerts")); back()
        scrollTo("Share App"); click("Share App"); waitText("Scan to download Dialer Vault"); back()
        scrollTo("Cloud Backup"); assertTrue(has("0 B of 1 GB used")); click("Cloud Backup"); waitText("Backup All")
        androidx.test.espresso.Espresso.pressBack()
        waitGone("Backup All")
        click("Exit"); waitGone("Vault Storage")
        // After Exit, the screen with a Refresh button shows in place of the vault.
        compose.onNodeWithContentDescription("Refresh").assertExists()
    }

    @Test
    fun decoyVaultShowsNothing() {
        hideFile("a.jpg", ByteArray(2048), PHOTO)
        runBlocking { app.vaultRepository.moveToTrash(hideFile("d.zip", ByteArray(1000), ARCHIVE)); sm.setFakePin("9999") }
        setPin(); dial("#9999#"); waitText("Vault Storage")
        // The short sleep lets any late update arrive before the zero counts are checked.
        Thread.sleep(300); compose.waitForIdle()
        // Even with a photo and a trashed file hidden, the decoy session shows no items, sizes,
        // trash or backed-up files.
        assertTrue(has("0 items")); assertFalse(has("2.05 kB"))
        compose.onNode(hasClickAction() and hasText("Photos") and hasText("0")).assertExists()
        click("Photos"); compose.waitForIdle(); assertFalse(has("a.jpg")); back(); waitText("Vault Storage")
        scrollTo("0 in trash"); click("Recycle Bin"); waitText("Recycle bin is empty"); assertFalse(has("d.zip")); back()
        scrollTo("Cloud Backup"); assertTrue(has("Backed up: 0 files")); assertTrue(has("Pending: 0 files"))
    }

    @Test
    fun themeIsAppliedAtOnceAndKept() {
        unlockVault()
        // Luminance of pixel (4, 300) in a full-window render; dark mode must bring it under 0.2
        // and white mode over 0.8.
        val lum = { compose.activity.window.decorView.let { v ->
            Color.luminance(android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888).also { compose.runOnUiThread { v.draw(android.graphics.Canvas(it)) } }.getPixel(4, 300)) } }
        settings("Dark Mode"); click("Close"); compose.waitUntil(5_000) { compose.waitForIdle(); lum() < 0.2f }
        assertEquals(true, runBlocking { sm.isDarkMode.first() })
        settings("White Mode"); click("Close"); compose.waitUntil(5_000) { compose.waitForIdle(); lum() > 0.8f }
        assertEquals(false, runBlocking { sm.isDarkMode.first() })
    }

    @Test
    fun changePinRefusesAWrongCurrentPinAndTheNewOneUnlocks() {
        unlockVault()
        settings("Change PIN")
        // A wrong current PIN shows an error and leaves 1234 accepted; the retry with 1234 saves
        // 5678, which then opens the vault when dialed.
        type("Current PIN", "1111"); type("New PIN", "5678"); click("Update PIN")
        waitText("Current PIN is incorrect")
        assertTrue(runBlocking { sm.verifyCurrentPin("1234") })
        type("Current PIN", "1234"); type("New PIN", "5678"); click("Update PIN")
        waitGone("Update PIN"); click("Close"); click("Exit")
        dial("#5678#"); waitText("Vault Storage")
    }

    @Test
    fun fakePinMustDifferFromTheRealOneAndCanBeTurnedOff() {
        unlockVault()
        settings("Fake PIN")
        // The real PIN is refused as fake PIN and leaves the feature off; 9999 turns it Active,
        // and Turn Off brings it back to Off.
        type("Fake PIN", "1234"); click("Set Fake PIN"); waitText("Fake PIN cannot be identical to your Real PIN")
        assertFalse(runBlocking { sm.isFakePinEnabled.first() })
        type("Fake PIN", "9999"); click("Set Fake PIN"); waitGone("Set Fake PIN"); fakeStatus("Active")
        click("Fake PIN"); click("Turn Off"); waitGone("Set Fake PIN"); fakeStatus("Off")
        assertFalse(runBlocking { sm.isFakePinEnabled.first() })
    }

    @Test
    fun recoveryDetailsNeedAnAnswerAndAnEmail() {
        unlockVault()
        settings("Security Question & Recovery Email")
        // Save is refused until both answer and email are filled in; then the chosen question is
        // stored and the answer verifies in lower case.
        click("Save"); waitText("Please enter both an answer and a recovery email")
        compose.onAllNodes(hasText("Security Question"))[0].performClick(); click("What city were you born in?")
        type("Answer", "Paris"); click("Save"); waitText("Please enter both")
        type("Recovery Email", "me@example.com"); click("Save")
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasText("Answer")).fetchSemanticsNodes().isEmpty() }
        assertEquals("What city were you born in?", runBlocking { sm.savedSecurityQuestion.first() })
        assertTrue(runBlocking { sm.verifyRecovery("paris", "me@example.com") })
    }

    @Test
    fun checkForUpdatesSaysUpToDate() {
        unlockVault()
        settings("Check for Updates")
        // Success shows as a toast, whose text is polled through ShadowToast.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Dialer Vault is up to date (v1.0)" }
    }

    @Test
    fun upgradeActivatesThe100GbPlan() {
        unlockVault()
        // Activating the plan changes the Cloud Backup quota text to 100 GB and sets
        // isLifetime100GB.
        settings("Upgrade to 100 GB"); click("Activate Lifetime Plan"); waitGone("Activate Lifetime Plan")
        scrollTo("Cloud Backup"); waitText("of 100 GB used")
        assertTrue(runBlocking { sm.isLifetime100GB.first() })
    }
}
