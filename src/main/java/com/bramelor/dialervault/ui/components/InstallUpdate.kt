/*
 * Suspends while the manager downloads and installs the update.
 */
package com.bramelor.dialervault.ui.components

import com.bramelor.dialervault.data.update.AppUpdateManager

suspend fun installUpdate(
    manager: AppUpdateManager
) {
    manager.downloadAndInstallUpdate()
}
