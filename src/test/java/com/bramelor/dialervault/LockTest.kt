/*
 * Checks when the vault relocks and returns to the dialer: after leaving the app, after an
 * external launch and on a firm shake. Also checks that wrong codes leave intruder logs with
 * camera pictures. Lifecycle changes go through the activity scenario, and leaving by Home is
 * modelled by calling onUserLeaving before the activity stops. A rule adds a shadow accelerometer,
 * shake events are pushed straight to the registered listeners, and the listener count shows
 * whether the app listens only while the vault is open. Two cameras are registered on ShadowCamera
 * for the intruder capture.
 */
package com.bramelor.dialervault

import android.Manifest.permission.CAMERA
import android.content.Context
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.bramelor.dialervault.stubs.SolidJpegCamera
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import java.io.File
import kotlinx.coroutines.runBlocking

class LockTest : AppTest() {
    /** The phone has an accelerometer before the app starts. */
    @get:Rule(order = 0)
    val accelerometer = object : ExternalResource() {
        // Registers the accelerometer with the shadow SensorManager that the app queries.
        override fun before() = sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }


    /**
     * The shadow of the app's SensorManager, used to add sensors, list registered listeners and
     * push events.
     */
    private fun sensors(): ShadowSensorManager = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java))
    private fun has(t: String) = compose.onAllNodes(hasText(t), true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = compose.waitUntil(5_000) { has(t) }
    private fun waitGone(t: String) = compose.waitUntil(5_000) { !has(t) }
    private fun click(t: String) = compose.onAllNodes(hasText(t) and hasClickAction())[0].performClick().also { compose.waitForIdle() }
    /**
     * True while the window has FLAG_SECURE, which keeps its content out of screenshots and the
     * recents preview.
     */
    private fun secure() = compose.activity.window.attributes.flags and FLAG_SECURE != 0
    /**
     * The dialer is showing, the vault is not, and the window is no longer secure.
     */
    private fun atDialer() { waitText("Search name or number"); assertFalse(has("Vault")); assertFalse(secure()) }
    private fun leaveAndReturn() {
        // Stops the activity and then resumes it, as leaving the app and coming back would.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }
    private fun logs() = app.intruderManager.logs.value
    /**
     * Registers a back camera with id 0 and a front camera with id 1.
     */
    private fun cameras() = listOf(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT)
        .forEachIndexed { id, f -> ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { facing = f }) }
    /**
     * Sends one reading of `g` times standard gravity on the x axis to every listener, on the UI
     * thread. The tests show 1.5 leaves the vault open and 4 returns to the dialer.
     */
    private fun shake(g: Float) = compose.runOnUiThread { sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(g * SensorManager.GRAVITY_EARTH, 0f, 0f)).build()) }

    @Test
    fun vaultIsSecureAndLocksWhenTheAppIsLeft() {
        unlockVault()
        assertTrue(secure())
        leaveAndReturn(); atDialer()
        runBlocking { app.securityManager.setFakePin("9999") }
        dial("#9999#"); waitText("Vault"); assertTrue(app.securityManager.isDecoySession)
        // Home: the vault locks on the way out and stays secure in the background (the recents snapshot).
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(compose.activity) }
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED); assertTrue(secure())
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED); atDialer(); assertFalse(app.securityManager.isDecoySession)
        dial("#1234#"); waitText("Vault")
        // Only pausing, with no stop and no user-leaving call, also locks the vault.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED); atDialer()
        dial("#1234#"); waitText("Vault")
        click("Exit"); atDialer()
    }

    @Test
    fun anExternalLaunchKeepsTheVaultOpenForOneReturn() {
        unlockVault()
        // Setting the flag before leaving lets the vault survive one stop and resume. On return
        // the flag is cleared and the shake listener is still registered. The next leave then
        // locks as usual.
        app.securityManager.isLaunchingExternalIntent = true
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(compose.activity) }
        leaveAndReturn()
        assertTrue(has("Vault")); assertTrue(secure()); assertFalse(app.securityManager.isLaunchingExternalIntent)
        assertEquals(1, sensors().listeners.size)
        leaveAndReturn(); atDialer()
    }

    @Test
    fun aFirmShakeInsideTheVaultReturnsToTheDialer() {
        setPin(); waitGone("Set Up Secret PIN")
        // Nothing listens to the accelerometer at the dialer. One listener exists while the vault
        // is open, and it is removed once the shake returns to the dialer.
        assertTrue(sensors().listeners.isEmpty())
        unlockVault()
        assertEquals(1, sensors().listeners.size)
        shake(1.5f); compose.waitForIdle(); assertTrue(has("Vault"))
        shake(4f); atDialer()
        assertTrue(sensors().listeners.isEmpty())
    }

    @Test
    fun aWrongCodeTakesAnIntruderPicture() {
        shadowOf(app).grantPermissions(CAMERA); cameras()
        // With the camera granted, a wrong code stores a picture whose bytes equal the camera's
        // JPEG. Once the permission is denied, the log is still written but its imagePath is
        // empty.
        setPin(); dial("#5555#")
        compose.waitUntil(5_000) { logs().isNotEmpty() }
        val log = logs().single()
        assertEquals("#5555#", log.attemptedCode)
        assertArrayEquals(SolidJpegCamera.JPEG, File(log.imagePath).readBytes())
        shadowOf(app).denyPermissions(CAMERA)
        dial("#6666#")
        compose.waitUntil(5_000) { logs().size == 2 }
        assertEquals("", logs().first { it.attemptedCode == "#6666#" }.imagePath)
    }

    @Test
    fun intruderAlertsListsAndDeletesTheLogs() {
        shadowOf(app).grantPermissions(CAMERA); cameras()
        // The short sleeps keep the three logs' times apart, so their newest-first order is well
        // defined.
        setPin(); dial("#1111#"); Thread.sleep(20); dial("#2222#"); Thread.sleep(20); dial("#3333#")
        compose.waitUntil(5_000) { logs().size == 3 }
        unlockVault(); waitGone("Search name or number")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Intruder Alerts"))
        compose.onNodeWithText("Intruder Alerts").performClick(); waitText("#3333#")
        val top = { code: String -> compose.onNode(hasText(code), true).fetchSemanticsNode().boundsInRoot.top }
        // Newest first: #3333# is drawn above #2222#, which is drawn above #1111#.
        assertTrue(top("#3333#") < top("#2222#") && top("#2222#") < top("#1111#"))
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Intruder photo")).fetchSemanticsNodes().size == 3 }
        assertTrue(has(logs()[0].getFormattedDateTime()))
        // Index 1 is the middle row's delete button, the one for #2222#.
        compose.onAllNodes(hasContentDescription("Delete") and hasClickAction())[1].performClick()
        waitGone("#2222#"); assertEquals(listOf("#3333#", "#1111#"), logs().map { it.attemptedCode })
        click("Delete All"); waitText("Delete all alerts?")
        click("Cancel"); waitGone("Delete all alerts?"); assertEquals(2, logs().size)
        // The second click hits the dialog's confirm button, labelled exactly "Delete".
        click("Delete All"); click("Delete")
        waitText("No intruder alerts"); assertTrue(logs().isEmpty())
        // Back leaves the alerts screen for the vault, as its Exit button shows.
        compose.onNodeWithContentDescription("Back").performClick()
        waitGone("Delete All"); assertTrue(has("Exit"))
    }
}
