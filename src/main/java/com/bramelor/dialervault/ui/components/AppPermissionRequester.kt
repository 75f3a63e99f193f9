/*
 * Checks, once when it enters composition, which of a fixed set of runtime permissions are still
 * missing, and asks for all of those in one system dialog. The set is READ_CALL_LOG, CALL_PHONE,
 * CAMERA and the media-read permission for the running Android version.
 */
package com.bramelor.dialervault.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Asks once at start for the permissions the app uses that are not granted yet: call log, calls,
 * camera (intruder photos) and media reading (imports).
 */
@Composable
fun AppPermissionRequester() {
    val context = LocalContext.current
    // The result callback is empty, so the outcome is not handled here, and a refusal is not asked
    // again while this stays composed.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { }
    )
    // Keyed on Unit, so it runs once each time this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // From Android 13 (TIRAMISU) media reading is split into images, video and audio. Older
        // versions use the single storage permission.
        val media = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        val missing = (listOf(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA
        ) + media).filter {
            // Only permissions not yet granted stay in the list. With everything granted, no
            // dialog is launched.
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            launcher.launch(missing.toTypedArray())
        }
    }
}
