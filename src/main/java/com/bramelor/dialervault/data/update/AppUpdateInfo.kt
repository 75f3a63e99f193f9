package com.bramelor.dialervault.data.update

/** One update document as read by [AppUpdateManager.checkForUpdates], next to the installed version. */
data class AppUpdateInfo(
    val isUpdateAvailable: Boolean,
    val isForceUpdate: Boolean,
    val title: String,
    val description: String,
    val releaseNotes: List<String>,
    val currentVersionName: String,
    val latestVersionName: String,
    val apkUrl: String
)
