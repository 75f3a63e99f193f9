package com.bramelor.dialervault.stubs

import android.content.Context
import android.provider.CallLog
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.bramelor.dialervault.data.security.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import java.nio.file.Files

/**
 * Installs the stand-ins (not part of the app) that the tests and the start need before the app
 * is used: the device keystore, the OS call log, and the stand-in servers on 127.0.0.1, with the
 * settings (Java system properties) that point the app at them. The servers start once per JVM.
 */
object StandIns {
    val cloud: StandInCloudBackend by lazy { StandInCloudBackend(Files.createTempDirectory("cloud").toFile()) }
    val updates: StandInUpdateServer by lazy { StandInUpdateServer() }

    fun install() {
        // The settings store is one per process and outlives each test's app: start from a fresh
        // install.
        val app = ApplicationProvider.getApplicationContext<Context>()
        runBlocking { app.dataStore.edit { it.clear() } }
        // So is FileProvider's table of shareable folders, which would point at an earlier app's.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        FakeAndroidKeyStore.install()
        Robolectric.setupContentProvider(FakeCallLogProvider::class.java, CallLog.AUTHORITY)
        System.setProperty("dialervault.cloud.configUrl", cloud.configUrl)
        updates.reset()
        System.setProperty("dialervault.update.url", updates.documentUrl)
        System.setProperty("dialervault.download.page", updates.downloadPage)
    }
}

/** A JUnit rule that runs StandIns.install() first; put it outside the compose rule. */
class StandInsRule : ExternalResource() {
    override fun before() = StandIns.install()
}
