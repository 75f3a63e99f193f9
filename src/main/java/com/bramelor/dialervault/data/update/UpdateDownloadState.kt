package com.bramelor.dialervault.data.update

import java.io.File

/** Progress of the update APK download; progress is a whole percentage, or -1 when the size is unknown. */
sealed class UpdateDownloadState {
    data object Idle : UpdateDownloadState()
    data class Downloading(val progress: Int) : UpdateDownloadState()
    data class ReadyToInstall(val file: File) : UpdateDownloadState()
    data class Error(val message: String) : UpdateDownloadState()
}
