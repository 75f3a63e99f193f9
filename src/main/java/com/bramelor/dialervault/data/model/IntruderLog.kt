/*
 * Records one failed unlock attempt with the code entered and the saved image's name and path. It
 * formats the epoch-millisecond timestamp for display in the device's default locale.
 */
package com.bramelor.dialervault.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class IntruderLog(
    val id: String,
    val timestamp: Long,
    val attemptedCode: String,
    val imageFileName: String,
    val imagePath: String
) {
    fun getFormattedDateTime(): String {
        // Builds a new formatter on each call. The pattern gives a date plus a 12-hour time with
        // an AM/PM marker.
        val sdf = SimpleDateFormat("MMM dd, yyyy • hh:mm a", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    fun getFormattedTimeOnly(): String {
        // Time of day only, to the second.
        val sdf = SimpleDateFormat("hh:mm:ss a", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
