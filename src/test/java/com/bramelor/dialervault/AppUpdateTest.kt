/*
 * Tests the app's update check and download against the update server held in StandIns.updates,
 * whose fields each test sets before the app asks. A check runs when the activity starts, which
 * offerUpdate triggers by recreating the activity, and another runs from the Settings entry. The
 * tests read the Compose tree for the update dialog's texts, the latest toast that Robolectric
 * records, and the intents the app starts. The update manager's state is also read directly, and
 * one test collects downloadState to see its emissions in order. After each test the update is
 * dismissed, so no dialog outlives the activity.
 */
package com.bramelor.dialervault

import android.content.Intent
import android.view.KeyEvent
import android.view.inspector.WindowInspector
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bramelor.dialervault.data.update.UpdateDownloadState
import com.bramelor.dialervault.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// At a width above 320dp Robolectric never idles with a text field in a dialog (robolectric#8460).
@Config(qualifiers = "w320dp-h891dp")
class AppUpdateTest : AppTest() {
    /**
     * Fields written on this object change what the next check or download receives.
     */
    private val server = StandIns.updates

    // A dialog left open when the activity closes keeps the next test from ever idling.
    @After fun closeDialog() { app.updateManager.dismissUpdate(); compose.waitForIdle() }

    /**
     * Matches the exact text in the merged tree. Unlike onNode, it never fails when nothing or
     * several nodes match.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fails the test if the text has not appeared within 5 seconds.
     */
    private fun await(text: String) = compose.waitUntil(5_000) { shown(text) }

    /** Back, as the system sends it to the window on top (the dialog). */
    private fun pressBack() {
        compose.runOnUiThread {
            // The last global window view is taken as the topmost one, which is the dialog when
            // one is open. Both the down and the up event are sent, as a real key press would send
            // them.
            val top = WindowInspector.getGlobalWindowViews().last()
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        }
        compose.waitForIdle()
    }

    /** The server offers 2.0; the app starts again and checks at start. */
    private fun offerUpdate(force: Boolean = false) {
        // setPin completes first launch, so the recreated activity starts past setup.
        setPin()
        server.versionCode = 2; server.versionName = "2.0"; server.forceUpdate = force
        // 100,000 bytes, each the low byte of its index, so both content and order can be checked
        // after the download.
        server.apk = ByteArray(100_000) { it.toByte() }
        // Recreating the activity makes the app check again, this time finding version 2.
        compose.activityRule.scenario.recreate()
        await("Update Available")
    }

    @Test
    fun checkAtStartShowsNewerVersionOnly() {
        setPin()
        // A non-null updateInfo shows that a check has finished. With the server still at the
        // installed version, no dialog may appear.
        compose.waitUntil(5_000) { app.updateManager.updateInfo.value != null }
        assertTrue(!shown("Update Available"))
        offerUpdate()
        // The dialog names both versions and lists each release-notes line.
        listOf("v1.0", "v2.0", "Security fixes for the vault", "Faster vault", "Bug fixes").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun failedCheckShowsNothing() {
        setPin()
        compose.waitUntil(5_000) { app.updateManager.updateInfo.value != null }
        // versionCode 2 would be newer, so a null result shows each failure is swallowed. The
        // three failures are a server that is down, truncated JSON, and a document without
        // versionName.
        server.versionCode = 2
        server.up = false
        assertNull(runBlocking { app.updateManager.checkForUpdates() })
        server.up = true
        server.document = "{\"versionCode\": 2, \"versionName\": "
        assertNull(runBlocking { app.updateManager.checkForUpdates() })
        server.document = "{\"versionCode\": 2}"
        assertNull(runBlocking { app.updateManager.checkForUpdates() })
        // A restart after the failures still shows no dialog.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertTrue(!shown("Update Available"))
    }

    @Test
    fun checkFromSettings() {
        unlockVault()
        compose.onNode(hasContentDescription("Settings")).performClick()
        compose.onNodeWithText("Check for Updates").performClick()
        // When the app is up to date, the settings check reports by toast and the settings dialog
        // stays open.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Dialer Vault is up to date (v1.0)" }
        compose.onNodeWithText("Check for Updates").assertExists()
        server.versionCode = 2; server.versionName = "2.0"
        compose.onNodeWithText("Check for Updates").performClick()
        await("Update Available")
        compose.onNodeWithText("v2.0").assertExists()
    }

    @Test
    fun downloadShowsProgressAndRetriesAfterFailure() {
        offerUpdate()
        val states = mutableListOf<UpdateDownloadState>()
        // Unconfined runs the collector where each value is emitted, so fewer intermediate states
        // are skipped. The list is synchronized because emitters may run on other threads.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch { app.updateManager.downloadState.collect { synchronized(states) { states += it } } }
        server.up = false
        compose.onNodeWithText("Download Update").performClick()
        // A 503 ends in a failure message, and Download Update is offered again.
        await("Download failed: HTTP 503")
        server.up = true
        compose.onNodeWithText("Download Update").performClick()
        await("Install APK")
        val ready = app.updateManager.downloadState.value as UpdateDownloadState.ReadyToInstall
        // The saved file holds exactly the served bytes.
        assertTrue(ready.file.readBytes().contentEquals(server.apk))
        val sized = synchronized(states) { states.filterIsInstance<UpdateDownloadState.Downloading>().map { it.progress } }
        // Progress must reach 100, and the known, non-negative values must never decrease; 0, 40,
        // 100 passes, while 0, 60, 40 fails.
        assertTrue(sized.toString(), 100 in sized && sized.filter { it >= 0 } == sized.filter { it >= 0 }.sorted())
        // Without a size the progress is unknown (-1) all through.
        synchronized(states) { states.clear() }
        server.sendSize = false
        // Called directly rather than through the dialog, to repeat the download while no size is
        // sent.
        runBlocking { app.updateManager.downloadAndInstallUpdate() }
        val unsized = synchronized(states) { states.filterIsInstance<UpdateDownloadState.Downloading>().map { it.progress } }
        assertTrue(unsized.toString(), unsized.isNotEmpty() && unsized.all { it == -1 })
        assertTrue(app.updateManager.downloadState.value is UpdateDownloadState.ReadyToInstall)
        watcher.cancel()
    }

    @Test
    fun installApkStartsTheInstaller() {
        offerUpdate()
        compose.onNodeWithText("Download Update").performClick()
        await("Install APK")
        compose.onNodeWithText("Install APK").performClick()
        // The first activity the application started after the click.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is handed over as a content URI with a read grant, not as a file path.
        assertEquals("content://com.bramelor.dialervault.provider/updates/update.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The flag must be set once the installer has been started.
        assertTrue(app.securityManager.isLaunchingExternalIntent)
    }

    @Test
    fun browserRemindLaterAndForcedUpdate() {
        offerUpdate()
        compose.onNodeWithText("Open in Browser").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Open in Browser opens the server's download page.
        assertEquals(server.downloadPage, intent.dataString)
        // Back closes an optional update dialog.
        pressBack()
        assertTrue(!shown("Update Available"))
        offerUpdate()
        compose.onNodeWithText("Remind me Later").performClick()
        compose.waitForIdle()
        assertTrue(!shown("Update Available"))
        offerUpdate(force = true)
        // A forced update offers no Remind me Later, and Back leaves the dialog on screen.
        assertTrue(!shown("Remind me Later"))
        pressBack()
        assertTrue(shown("Update Available"))
    }
}
