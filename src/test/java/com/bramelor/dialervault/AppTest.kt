package com.bramelor.dialervault

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.bramelor.dialervault.stubs.StandInsRule
import android.net.Uri
import android.os.Environment
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultItem
import kotlinx.coroutines.flow.toList
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import org.junit.After
import org.junit.Before
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Base of the app's tests: the stand-ins are installed, then the app starts as Android starts it
 * (DialerVaultApp, then MainActivity) on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule(order = 0)
    val standIns = StandInsRule()

    // The screens' coroutines run on the main thread, as on a device (unconfined, they would go on
    // on the IO thread that resumed them).
    @OptIn(ExperimentalCoroutinesApi::class)
    private val effects = StandardTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>(effects)

    // compose-ui-test 1.7 adds its own interceptor (under its own key) to the given context, so the
    // screens' coroutines held both; withContext(Dispatchers.IO) then dropped only the dispatcher
    // and the flows collected there failed their context check. The dispatcher stays the test
    // clock's; the screens' context keeps the interceptor alone, as on a device.
    @OptIn(ExperimentalTestApi::class)
    private val recomposed = run {
        val env = AndroidComposeTestRule::class.java.getDeclaredField("environment").apply { isAccessible = true }.get(compose)
        AndroidComposeUiTestEnvironment::class.java.getDeclaredField("effectContext").apply { isAccessible = true }
            .let { it.set(env, (it.get(env) as CoroutineContext).minusKey(ContinuationInterceptor)) }
        env.javaClass.getMethod("cancelAndRecreateRecomposer").invoke(env)
    }

    /** While a test waits: applies state written off the main thread, runs the queued screen
     *  coroutines, and lays out every Compose window as a device's frames would (Robolectric lays
     *  out the focused one only, so stacked dialogs hang). Compose's own applier is started once per
     *  process, on the first test's main looper, and stops with it. */
    @OptIn(ExperimentalComposeUiApi::class)
    private val frames = object : IdlingResource {
        private fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        override fun getName() = "frames"
        override fun isIdleNow() = true.also {
            Snapshot.sendApplyNotifications()
            effects.scheduler.runCurrent()
            WindowInspector.getGlobalWindowViews().flatMap { roots(it) }.forEach { it.measureAndLayoutForTest() }
        }
        override fun registerIdleTransitionCallback(cb: IdlingResource.ResourceCallback?) {}
    }

    @Before fun startFrames() { IdlingRegistry.getInstance().register(frames) }
    @After fun stopFrames() { IdlingRegistry.getInstance().unregister(frames) }

    val app: DialerVaultApp get() = compose.activity.application as DialerVaultApp

    /** Finishes first launch with [pin] as the secret PIN, as the setup dialog's Save does. */
    fun setPin(pin: String = "1234") = runBlocking {
        app.securityManager.setPin(pin)
        app.securityManager.setFirstLaunchCompleted()
    }

    /** Types [text] on the keypad (opening it first) and presses Call. */
    fun dial(text: String) {
        if (compose.onAllNodes(hasContentDescription("Open Keypad")).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(hasContentDescription("Open Keypad")).performClick()
        }
        text.forEach { compose.onNode(hasText(it.toString()) and hasClickAction()).performClick() }
        compose.onNode(hasContentDescription("Call") and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    /** Sets the PIN and dials it: the vault home opens. */
    fun unlockVault(pin: String = "1234") {
        setPin(pin)
        dial("#$pin#")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Vault")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Writes [name] to public storage and hides it in the vault as [type], as an import does. */
    fun hideFile(name: String, bytes: ByteArray, type: MediaType = MediaType.PHOTO): VaultItem = runBlocking {
        val f = File(Environment.getExternalStorageDirectory(), "Download/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        app.vaultRepository.importFiles(listOf(Uri.fromFile(f)), type).toList()
        app.vaultRepository.getAllNonTrashedItems().first { it.fileName == name }
    }
}
