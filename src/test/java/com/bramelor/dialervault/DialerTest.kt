/*
 * Runs the dialer screen under Robolectric and checks first-run PIN setup, theming, the call
 * history read from the call log provider, the keypad, and what dialing each kind of code does.
 * `started` drains the queue of started activities, so each call consumes the intents seen so far
 * and later checks see only newer ones. Permission requests are told apart from dial intents by
 * their action. Call log rows are inserted through the content resolver with a back-dated
 * timestamp, and the screen is expected to show them without a refresh. The real PIN and the decoy
 * PIN open the vault, while other code-shaped input goes to the intruder log.
 */
package com.bramelor.dialervault

import android.Manifest.permission.*
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.CallLog
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

class DialerTest : AppTest() {

    /**
     * Passes true to search the unmerged tree, so text inside merged clickable rows is still
     * found.
     */
    private fun has(t: String) = compose.onAllNodes(hasText(t), true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = compose.waitUntil(5_000) { has(t) }
    private fun waitGone(t: String) = compose.waitUntil(5_000) { !has(t) }
    /**
     * Waits for idle after the click so the next check sees the recomposed screen.
     */
    private fun click(t: String) = compose.onAllNodes(hasText(t) and hasClickAction())[0].performClick().also { compose.waitForIdle() }
    private fun clickDesc(d: String) = compose.onAllNodes(hasContentDescription(d) and hasClickAction())[0].performClick().also { compose.waitForIdle() }
    /**
     * Matches a text field by its label text, which tells apart several fields in one dialog.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)
    /**
     * Pops every queued started intent. The queue is left empty, so a later call returns only
     * intents started since this one.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
    /**
     * Ignores permission requests and returns the latest dial or call intent, or null when none
     * was started since the last drain.
     */
    private fun lastCall(): Intent? = started().lastOrNull { it.action != PERMISSIONS }
    private fun logs() = app.intruderManager.logs.value
    /**
     * Draws the window into an ARGB bitmap and reads the pixel at (200, 400), a spot the theme
     * tests compare against the LIGHT and DARK colours.
     */
    private fun background() = compose.activity.window.decorView.let { v ->
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(200, 400)
    }
    /**
     * Tests begin on the dialer itself only after the setup dialog has gone.
     */
    private fun ready() { setPin(); waitGone("Set Up Secret PIN") }
    /**
     * `ageMin` back-dates the row. For example, 5 gives a DATE 5 × 60,000 = 300,000 ms before now.
     */
    private fun call(number: String, name: String?, type: Int, ageMin: Long = 0) {
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.CACHED_NAME, name)
            put(CallLog.Calls.TYPE, type); put(CallLog.Calls.DATE, System.currentTimeMillis() - ageMin * 60_000)
        })
    }

    /** The user answers the start's permission request (granting nothing more). */
    private fun answerPermissionRequest() {
        // Returning RESULT_CANCELED with no data answers the request without granting anything, so
        // READ_CALL_LOG stays denied.
        val request = started().first { it.action == PERMISSIONS }
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_CANCELED, null)
    }

    /**
     * The start must send exactly one permission request, and it must name at least READ_CALL_LOG,
     * CALL_PHONE and CAMERA. The dialer window is not FLAG_SECURE. It starts on the light
     * background and repaints dark once dark mode is saved.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsTheDialerInItsThemeAndAsksForPermissionsOnce() {
        compose.waitForIdle()
        val requests = started().filter { it.action == PERMISSIONS }
        assertEquals(1, requests.size)
        assertTrue(requests[0].getStringArrayExtra(NAMES)!!.toList().containsAll(listOf(READ_CALL_LOG, CALL_PHONE, CAMERA)))
        ready()
        assertEquals(0, compose.activity.window.attributes.flags and FLAG_SECURE)
        assertEquals(LIGHT, background())
        runBlocking { app.securityManager.setDarkMode(true) }
        compose.waitUntil(5_000) { background() == DARK }
        compose.onNodeWithContentDescription("Open Keypad").assertExists()
    }

    /**
     * `+night` makes the system theme dark. With no saved choice the app follows it, and saving
     * light mode then overrides it.
     */
    @Test
    @Config(qualifiers = "+night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSystemThemeAppliesUntilAChoiceIsSaved() {
        ready()
        assertEquals(DARK, background())
        runBlocking { app.securityManager.setDarkMode(false) }
        compose.waitUntil(5_000) { background() == LIGHT }
        compose.onNodeWithContentDescription("Open Keypad").assertExists()
    }

    /**
     * A PIN under 4 digits is refused, and so is a confirmation that differs. The valid PIN 5678
     * then unlocks the vault through the code #5678#.
     */
    @Test
    fun firstLaunchSetsThePin() {
        waitText("Set Up Secret PIN")
        type("Secret PIN", "123"); type("Confirm PIN", "123"); click("Save")
        assertTrue(has("PIN must be at least 4 digits"))
        type("Secret PIN", "5678"); type("Confirm PIN", "5679"); click("Save")
        assertTrue(has("PINs do not match"))
        type("Confirm PIN", "5678"); click("Save")
        waitGone("Set Up Secret PIN")
        assertEquals("Dial #5678# and press Call to unlock vault", ShadowToast.getTextOfLatestToast())
        dial("#5678#"); waitText("Vault")
    }

    /**
     * Rows inserted while the screen is open appear without a refresh. The filter chips show their
     * counts: Missed 2, Incoming 1, and Outgoing with no "0". Search matches names regardless of
     * case ("ali" finds Alice) and digits inside a number ("0101" finds +15550101).
     */
    @Test
    fun callHistoryShowsTheCallLogWithFiltersSearchAndLiveUpdates() {
        shadowOf(app).grantPermissions(READ_CALL_LOG)
        ready(); waitText("No calls found")
        call("+15550100", "Alice", CallLog.Calls.INCOMING_TYPE)
        waitText("Alice")
        // The first of these two calls has no cached name, so its row is found by its number.
        call("+15550101", null, CallLog.Calls.MISSED_TYPE, 5); call("+15550102", "Bob", CallLog.Calls.MISSED_TYPE, 9)
        waitText("Bob")
        compose.onNode(hasClickAction() and hasText("Missed") and hasText("2")).performClick()
        waitGone("Alice"); assertTrue(has("+15550101") && has("Bob"))
        compose.onNode(hasClickAction() and hasText("Incoming") and hasText("1")).performClick()
        waitGone("Bob"); assertTrue(has("Alice"))
        compose.onNode(hasClickAction() and hasText("Outgoing")).assertExists().assert(hasText("0").not())
        click("All"); waitText("Bob")
        search("ali"); waitGone("Bob"); assertTrue(has("Alice"))
        search("0101"); waitGone("Alice"); assertTrue(has("+15550101"))
        search("")
        clickDesc("Refresh")
        assertEquals("Call history refreshed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun callHistoryWithoutPermissionSaysSoAndOffersToAsk() {
        // Refusing the start's request leaves the history without permission, and the screen must
        // say so.
        ready(); answerPermissionRequest()
        waitText("Call log permission is required to show your call history")
        click("Grant Permission")
        // The startup request was already drained, so `single` sees only the request from this
        // button, which asks for READ_CALL_LOG alone.
        assertEquals(listOf(READ_CALL_LOG), started().single { it.action == PERMISSIONS }.getStringArrayExtra(NAMES)!!.toList())
    }

    @Test
    fun keypadTypesAndCallsAndHistoryEntriesCallOrFillIt() {
        shadowOf(app).grantPermissions(READ_CALL_LOG)
        ready()
        clickDesc("Open Keypad")
        "5551".forEach { click("$it") }
        waitText("5551")
        clickDesc("Backspace"); waitText("555")
        clickDesc("Clear"); waitGone("555")
        // There are 25 presses but 24 digits are expected, so the keypad stops taking input at 24
        // characters.
        repeat(25) { click("7") }
        waitText("7".repeat(24))
        clickDesc("Clear")
        dial("5550123")
        // Without CALL_PHONE the number goes to the system dialer as ACTION_DIAL. Once CALL_PHONE
        // is granted, the same number is called directly with ACTION_CALL.
        assertEquals(Intent.ACTION_DIAL, lastCall()?.action)
        shadowOf(app).grantPermissions(CALL_PHONE)
        dial("5550123")
        lastCall()!!.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:5550123", it.data.toString()) }
        clickDesc("Hide Keypad")
        call("+15550100", "Alice", CallLog.Calls.INCOMING_TYPE)
        waitText("Alice")
        clickDesc("Call +15550100")
        // The tel: URI encodes the leading '+' as %2B.
        assertEquals("tel:%2B15550100", lastCall()?.data.toString())
        // Tapping a history row fills the keypad with its number instead of calling it, and the
        // keypad opens, as its Backspace button shows.
        click("Alice")
        waitText("+15550100")
        compose.onNodeWithContentDescription("Backspace").assertExists()
    }

    @Test
    fun dialingUnlocksRecordsOrCalls() {
        // The decoy PIN is saved before setup. Below, #1234# opens the real vault and #9999# opens
        // a decoy session.
        runBlocking { app.securityManager.setFakePin("9999") }
        ready()
        dial("#1234#")
        waitText("Vault"); assertFalse(app.securityManager.isDecoySession)
        click("Exit"); waitText("Search name or number")
        dial("#9999#"); waitText("Vault"); assertTrue(app.securityManager.isDecoySession)
        click("Exit"); waitText("Search name or number")
        // Drains the intents started so far, so `lastCall` afterwards sees only what the following
        // dials start.
        started()
        // A code-shaped entry that matches no PIN is logged once and is still dialed as a number,
        // with each # encoded as %23.
        dial("#4321#")
        compose.waitUntil(5_000) { logs().size == 1 }
        assertEquals("#4321#", logs()[0].attemptedCode)
        assertEquals("tel:%234321%23", lastCall()?.data.toString())
        dial("5550123")
        // A plain number is called and adds no log entry.
        assertEquals("tel:5550123", lastCall()?.data.toString()); assertEquals(1, logs().size)
        // Pressing Call with nothing typed only shows a toast.
        clickDesc("Call")
        assertEquals("Enter a number or secret code", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyCodesShapedLikeSecretCodesAreRecorded() {
        ready()
        // #12, *#12 and 123# are logged. #1 and *#1 are not, so one digit after the prefix is not
        // enough, and neither is 12345, which has no # at either end.
        listOf("#12", "*#12", "123#", "#1", "*#1", "12345").forEach { dial(it) }
        compose.waitUntil(5_000) { logs().size == 3 }
        // The short sleep gives any late log write time to land, so a fourth entry would show up
        // in the set check.
        Thread.sleep(300)
        assertEquals(setOf("#12", "*#12", "123#"), logs().map { it.attemptedCode }.toSet())
        // *#0000# opens PIN recovery instead of being logged. With nothing configured, the dialog
        // only explains how to set recovery up, and the log count stays at 3.
        dial("*#0000#"); waitText("Recover Secret PIN")
        assertTrue(has("No security question or recovery email has been set up yet.\n\nTo set up recovery, open the Vault settings and configure 'Security Question & Recovery'."))
        click("Close"); waitGone("Recover Secret PIN")
        assertEquals(3, logs().size)
    }

    @Test
    fun recoveryCodeChecksTheAnswerAndSetsANewPin() {
        ready()
        runBlocking { app.securityManager.setRecoveryDetails("Pet?", "Rex", "me@example.com") }
        // Both the answer and the email must match. The answer is compared after trimming and
        // without regard to case (" rex " matches "Rex"), and the email is compared without regard
        // to case.
        dial("*#9999#"); waitText("Pet?")
        type("Your Answer", "cat"); type("Your Recovery Email", "me@example.com"); click("Verify")
        waitText("Incorrect answer or recovery email")
        type("Your Answer", " rex "); type("Your Recovery Email", "other@example.com"); click("Verify")
        waitText("Incorrect answer or recovery email")
        type("Your Recovery Email", "ME@example.com"); click("Verify")
        waitText("Identity verified! Enter your new 4 to 6 digit secret PIN:")
        type("New Secret PIN", "567"); type("Confirm New PIN", "567"); click("Reset PIN")
        waitText("PIN must be at least 4 digits")
        type("New Secret PIN", "5678"); type("Confirm New PIN", "5679"); click("Reset PIN")
        waitText("PINs do not match")
        type("Confirm New PIN", "5678"); click("Reset PIN")
        waitGone("Recover Secret PIN")
        assertEquals("Passcode reset! Dial #5678# to unlock", ShadowToast.getTextOfLatestToast())
        dial("#5678#"); waitText("Vault")
    }

    /**
     * LIGHT and DARK are the ARGB pixel values compared with `background`. PERMISSIONS and NAMES
     * are the action and extra name that Android's runtime permission request intent carries.
     */
    private companion object {
        const val LIGHT = 0xFFFFFFFF.toInt()
        const val DARK = 0xFF121212.toInt()
        const val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    }
}
