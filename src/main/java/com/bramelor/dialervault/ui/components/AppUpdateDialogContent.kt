/*
 * Renders the body of an app-update dialog from an AppUpdateInfo and a download state held in a
 * Compose State. The icon, title, version change, description and release notes come only from
 * info. A status block and an action block each branch on downloadState.value, and reading that
 * value during composition makes the dialog recompose whenever the state changes. User actions go
 * to the AppUpdateManager: starting a download calls installUpdate in a coroutine on the caller's
 * scope, while installing, opening the web page and dismissing are direct manager calls. The
 * caller owns the scope, so launched work outlives recomposition but not the scope itself.
 */
package com.bramelor.dialervault.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.data.update.AppUpdateInfo
import com.bramelor.dialervault.data.update.AppUpdateManager
import com.bramelor.dialervault.data.update.UpdateDownloadState
import com.bramelor.dialervault.ui.theme.dialerGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Premium dark dialog UI showing update title, version details, notes,
 * update progress, and actions based on active download state.
 */
@Composable
fun AppUpdateDialogContent(
    info: AppUpdateInfo,
    downloadState: State<UpdateDownloadState>,
    manager: AppUpdateManager,
    scope: CoroutineScope
) {
    // The layout is, from top to bottom: icon, version header, description, release notes,
    // download status, then actions. The status and action sections both branch on the same
    // download state.
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Dialog Header Logo or Accent Ring
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(dialerGreen.copy(alpha = 0.15f))
                .border(1.5.dp, dialerGreen.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon sits centered in a 64dp tinted circle, and at 32dp it leaves 16dp of tinted
            // background on each side, within which the 1.5dp border is drawn.
            Icon(
                imageVector = Icons.Default.SystemUpdate,
                contentDescription = "App Update",
                modifier = Modifier.size(32.dp),
                tint = dialerGreen
            )
        }

        // Dynamic Version Notice Header
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title is shown exactly as info supplies it, centered so that a wrapped,
            // multi-line title stays balanced under the icon.
            Text(
                text = info.title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                textAlign = TextAlign.Center
            )

            // Display version transitions
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF1E212B))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Both version names get a "v" prefix here, so a name of 2.3.0 shows as v2.3.0,
                // and a name that already starts with v would show the letter twice.
                Text(
                    text = "v${info.currentVersionName}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF9CA3AF),
                    fontFamily = FontFamily.Monospace
                )
                // The arrow between the old and new version uses the accent color, so the target
                // version stands out against the grey current one.
                Text(
                    text = "→",
                    style = MaterialTheme.typography.labelSmall,
                    color = dialerGreen,
                    fontWeight = FontWeight.Bold
                )
                // The latest version is drawn bold in the accent color, and monospace on both
                // version labels keeps their digits the same width.
                Text(
                    text = "v${info.latestVersionName}",
                    style = MaterialTheme.typography.labelSmall,
                    color = dialerGreen,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        // Rendering of the description is left to AppUpdateDescription, which receives the whole
        // info object.
        AppUpdateDescription(info)

        // Release Notes List
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF0C0D12),
            border = BorderStroke(1.dp, Color(0xFF20232D))
        ) {
            // Notes are stacked with 8dp gaps. If releaseNotes is empty, the bordered surface
            // still appears and holds only its 16dp padding.
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each note gets one row, in list order, and duplicate notes are shown as many
                // times as they appear.
                info.releaseNotes.forEach { note ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The 2dp top padding moves the bullet down to line up with the first line
                        // of the smaller labelSmall note text, and Top alignment keeps it beside
                        // that first line when a note wraps.
                        Text(
                            text = "•",
                            color = dialerGreen,
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                        // The note text takes the rest of the row and wraps within it.
                        Text(
                            text = note,
                            style = MaterialTheme.typography.labelSmall,
                            color = Color(0xFFC9D1D9)
                        )
                    }
                }
            }
        }

        // Download Status UI Indicators
        when (val state = downloadState.value) {
            is UpdateDownloadState.Downloading -> {
                // During an active download this block shows a label row on top and a progress bar
                // below, aligned to the start edge.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // SpaceBetween pushes the label to the left edge and the percentage to the
                    // right edge of the full-width row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "Downloading update...",
                            style = MaterialTheme.typography.labelSmall,
                            color = Color.White
                        )
                        // A negative progress counts as unknown, so a progress of 42 shows "42%"
                        // and a progress of -1 shows "...".
                        Text(
                            text = if (state.progress >= 0) "${state.progress}%" else "...",
                            style = MaterialTheme.typography.labelSmall,
                            color = dialerGreen,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }

                    // This uses the same test as the percentage text, so the label and the bar
                    // always agree on whether progress is known.
                    if (state.progress >= 0) {
                        // In the determinate bar the percent is scaled to a fraction, so 42 gives
                        // 0.42f and 100 gives a full bar.
                        LinearProgressIndicator(
                            progress = { state.progress / 100f },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(CircleShape),
                            color = dialerGreen,
                            trackColor = Color(0xFF1F2937)
                        )
                    } else {
                        // The indeterminate bar is used when progress is negative. It has the same
                        // height, colors and rounded clip as the determinate bar, so switching
                        // between the two does not shift the layout.
                        LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(CircleShape),
                            color = dialerGreen,
                            trackColor = Color(0xFF1F2937)
                        )
                    }
                }
            }
            is UpdateDownloadState.ReadyToInstall -> {
                // This text appears once the download has finished, and the matching Install APK
                // button appears in the action block below.
                Text(
                    text = "APK package downloaded. Ready to install!",
                    style = MaterialTheme.typography.labelSmall,
                    color = dialerGreen,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
            is UpdateDownloadState.Error -> {
                // The message from the state is shown here. The action block falls through to its
                // else branch in this state, so the download button is offered again.
                Text(
                    text = "Download failed: ${state.message}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
            }
            is UpdateDownloadState.Idle -> {
                // Standard static state
            }
        }

        // Action buttons
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // This reads the state value again and binds it to its own local, so each branch can
            // smart-cast and reach its data, such as state.file.
            when (val state = downloadState.value) {
                is UpdateDownloadState.Downloading -> {
                    // The button is disabled while a download is running, so no second download
                    // can start from it, and its empty onClick is never invoked. The disabled
                    // colors keep it looking like the primary button at half strength.
                    Button(
                        onClick = { },
                        enabled = false,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            disabledContainerColor = dialerGreen.copy(alpha = 0.5f),
                            disabledContentColor = Color.Black
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(
                            text = "Downloading Installer...",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                is UpdateDownloadState.ReadyToInstall -> {
                    // The file carried by the ReadyToInstall state goes straight to the manager's
                    // installer launch, and nothing here checks the file first.
                    Button(
                        onClick = { manager.launchApkInstaller(state.file) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = dialerGreen,
                            contentColor = Color.Black
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(
                            text = "Install APK",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                else -> {
                    // Primary Update Button
                    Button(
                        onClick = {
                            scope.launch {
                                // This branch is reached in both the Idle and Error states. The
                                // call runs in a coroutine on the caller's scope, so the click
                                // returns at once and the work is cancelled with that scope rather
                                // than with this composable.
                                installUpdate(manager)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = dialerGreen,
                            contentColor = Color.Black
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        // The icon is decorative, so its contentDescription is null and
                        // accessibility services read only the button text.
                        Icon(
                            Icons.Default.CloudDownload,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        // A fixed 8dp gap separates the icon from the label inside the button's
                        // row content.
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Download Update",
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Fallback open in browser button
                    OutlinedButton(
                        onClick = { manager.openWebDownloadPage() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                        shape = RoundedCornerShape(16.dp),
                        border = BorderStroke(1.dp, Color(0xFF282B37)),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color.White
                        )
                    ) {
                        // The browser route through openWebDownloadPage is available in the same
                        // states as the download button, even when isForceUpdate is set.
                        Text("Open in Browser", style = MaterialTheme.typography.labelSmall)
                    }

                    // Dismiss action
                    if (!info.isForceUpdate) {
                        // Only non-forced updates can be put off. When isForceUpdate is true this
                        // button is left out, and the user has only the download and browser
                        // options.
                        TextButton(
                            onClick = { manager.dismissUpdate() },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Muted grey text at the smallest label size marks this as the least
                            // prominent action in the column.
                            Text(
                                text = "Remind me Later",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF9DA5B1),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}
