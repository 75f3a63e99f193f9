/*
 * Shows a modal update prompt driven by two flows from the update manager. The update info decides
 * whether anything appears and whether the dialog can be closed, and the download state locks the
 * dialog while a download runs. The card body is delegated to AppUpdateDialogContent, which
 * receives the manager and a composition-bound coroutine scope for launching work.
 */
package com.bramelor.dialervault.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.bramelor.dialervault.data.update.AppUpdateManager
import com.bramelor.dialervault.data.update.UpdateDownloadState

@Composable
fun AppUpdateDialog(
    updateManager: AppUpdateManager,
    modifier: Modifier = Modifier
) {

    // Both flows are collected as state, so new info or a new download state recomposes the
    // dialog.
    val updateInfo by updateManager.updateInfo.collectAsState()

    val downloadState by updateManager.downloadState.collectAsState()

    val scope = rememberCoroutineScope()

    // If there is no info yet, or no update is available, nothing is drawn.
    val info = updateInfo ?: return

    if (!info.isUpdateAvailable) return

    val isDownloading =
        downloadState is UpdateDownloadState.Downloading

    // The lambda is keyed on info and downloadState, so it is rebuilt whenever either changes and
    // never reads a stale force flag or download status.
    val onDismiss = remember(info, downloadState, updateManager) {
        {
            // The dialog can be dismissed only when isForceUpdate is false and the state is not
            // Downloading; any other combination ignores the request.
            if (!info.isForceUpdate && !isDownloading) {
                updateManager.dismissUpdate()
            }
        }
    }

    // Back press and outside taps are disabled under the same condition that onDismiss checks, so
    // every dismissal path agrees.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !info.isForceUpdate && !isDownloading,
            dismissOnClickOutside = !info.isForceUpdate && !isDownloading
        )
    ) {

        Card(
            modifier = modifier
                .fillMaxWidth()
                .border(
                    width = 1.dp,
                    color = Color(0xFF282B37),
                    shape = RoundedCornerShape(28.dp)
                ),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF14161E)
            )
        ) {
            // rememberUpdatedState gives the content a State whose value tracks the latest
            // downloadState across recompositions.
            AppUpdateDialogContent(
                info = info,
                downloadState = rememberUpdatedState(downloadState),
                manager = updateManager,
                scope = scope
            )
        }
    }
}
