package com.bramelor.dialervault.stubs

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Looper
import android.provider.CallLog
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.bramelor.dialervault.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * THE HOST'S PART OF THE START (not part of the app): `mvn -Pstart test` runs this one class.
 * With the stand-ins installed and a few sample calls in the call log, it starts the app as
 * Android does (DialerVaultApp, then MainActivity), prints the texts on the first screen and
 * saves a PNG of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class AppStart {
    @get:Rule
    val standIns = StandInsRule()

    @Test
    fun start() {
        val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
        listOf(Triple("+15550100", "Alice", CallLog.Calls.INCOMING_TYPE), Triple("+15550101", null, CallLog.Calls.MISSED_TYPE),
            Triple("+15550102", "Bob", CallLog.Calls.OUTGOING_TYPE)).forEachIndexed { i, (number, name, type) ->
            resolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.CACHED_NAME, name); put(CallLog.Calls.TYPE, type)
                put(CallLog.Calls.DATE, System.currentTimeMillis() - i * 3_600_000L); put(CallLog.Calls.DURATION, 60L * i)
            })
        }
        // The user answers the start's permission request with Allow.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(
            Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Frames as the device's display would drive them: idle the main looper, then lay out
        // every Compose window (Robolectric lays out only the focused one by itself).
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            WindowInspector.getGlobalWindowViews().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
            Thread.sleep(20)
        }

        println("== Texts on the first screen ==")
        WindowInspector.getGlobalWindowViews().flatMap { composeRoots(it) }.forEach { root ->
            allNodes(root.semanticsOwner.unmergedRootSemanticsNode).forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println(it.text) }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
            }
        }
        // The screenshot includes dialogs (the first-launch PIN dialog is a window of its own).
        val bitmap = InstrumentationRegistry.getInstrumentation().uiAutomation.takeScreenshot()
        val out = File(System.getProperty("start.out", "target"), "start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen saved to ${out.absolutePath} (${bitmap.width}x${bitmap.height}) ==")
    }

    private fun allNodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { allNodes(it) }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
