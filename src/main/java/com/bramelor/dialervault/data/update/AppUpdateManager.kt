package com.bramelor.dialervault.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.bramelor.dialervault.DialerVaultApp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads the update document, holds the update offer for [com.bramelor.dialervault.ui.components.AppUpdateDialog]
 * and downloads the new APK into cacheDir/updates for the system installer.
 */
class AppUpdateManager(private val context: Context) {

    // The Java system properties point the manager at another server; without them the release
    // addresses apply. Read at each use, so they may be set after the app has started.
    private val updateUrl get() = System.getProperty(UPDATE_URL_PROPERTY) ?: DEFAULT_UPDATE_URL

    /** The app's download page, opened by "Open in Browser" and shown as the Share App QR code. */
    val downloadPageUrl: String get() = System.getProperty(DOWNLOAD_PAGE_PROPERTY) ?: DEFAULT_DOWNLOAD_PAGE

    private val httpClient = OkHttpClient()

    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()

    private val _downloadState = MutableStateFlow<UpdateDownloadState>(UpdateDownloadState.Idle)
    val downloadState: StateFlow<UpdateDownloadState> = _downloadState.asStateFlow()

    /**
     * Fetches the update document and compares its versionCode with the installed one. Returns
     * null when the check fails (server down, bad document), leaving the offer as it was; the
     * "up to date" toast of a forced check is the caller's.
     */
    suspend fun checkForUpdates(force: Boolean = false): AppUpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val body = httpClient.newCall(Request.Builder().url(updateUrl).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                resp.body?.string() ?: return@withContext null
            }
            val doc = JSONObject(body)
            val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
            val notes = doc.optJSONArray("releaseNotes")
            val info = AppUpdateInfo(
                isUpdateAvailable = doc.getLong("versionCode") > PackageInfoCompat.getLongVersionCode(pkg),
                isForceUpdate = doc.optBoolean("forceUpdate", false),
                title = doc.optString("title", "Update Available"),
                description = doc.optString("description"),
                releaseNotes = List(notes?.length() ?: 0) { notes!!.getString(it) },
                currentVersionName = pkg.versionName ?: "",
                latestVersionName = doc.getString("versionName"),
                apkUrl = doc.getString("apkUrl")
            )
            _updateInfo.value = info
            info
        } catch (e: Exception) {
            null
        }
    }

    /** "Remind me Later": hides the offer until the next check. */
    fun dismissUpdate() {
        _updateInfo.value = null
    }

    /** Downloads the offered APK to cacheDir/updates/update.apk; a failure ends in Error and a new call retries. */
    suspend fun downloadAndInstallUpdate() = withContext(Dispatchers.IO) {
        val info = _updateInfo.value ?: return@withContext
        _downloadState.value = UpdateDownloadState.Downloading(-1)
        try {
            val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")
            httpClient.newCall(Request.Builder().url(info.apkUrl).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("Empty response")
                // contentLength is -1 when the server sends no size, which is the unknown-size
                // progress value.
                val total = body.contentLength()
                var read = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            read += n
                            _downloadState.value = UpdateDownloadState.Downloading(
                                if (total > 0) (read * 100 / total).toInt() else -1
                            )
                        }
                    }
                }
            }
            _downloadState.value = UpdateDownloadState.ReadyToInstall(file)
        } catch (e: Exception) {
            _downloadState.value = UpdateDownloadState.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Starts the system installer for the downloaded APK through the FileProvider. */
    fun launchApkInstaller(file: File) {
        // Set first, so leaving for the installer does not lock the vault.
        (context.applicationContext as DialerVaultApp).securityManager.isLaunchingExternalIntent = true
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun openWebDownloadPage() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadPageUrl))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        const val UPDATE_URL_PROPERTY = "dialervault.update.url"
        const val DOWNLOAD_PAGE_PROPERTY = "dialervault.download.page"
        private const val DEFAULT_UPDATE_URL = "https://updates.dialervault.example/update.json"
        private const val DEFAULT_DOWNLOAD_PAGE = "https://dialervault.example/download"
    }
}
