package com.bramelor.dialervault.data.repository

import android.app.PendingIntent

/**
 * One step of an import: current of total files done, the name of the last one, and, at the end,
 * the system request that deletes the originals the app could not delete itself.
 */
data class ImportProgressEvent(
    val current: Int,
    val total: Int,
    val currentFileName: String,
    val pendingDeleteIntent: PendingIntent? = null
)
