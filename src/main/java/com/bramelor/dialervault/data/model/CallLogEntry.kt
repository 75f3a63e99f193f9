/*
 * Holds one call-log record: number, optional name, call type, date and duration in seconds.
 */
package com.bramelor.dialervault.data.model

data class CallLogEntry(
    val id: Long,
    val number: String,
    val name: String?,
    val type: CallType,
    val date: Long,
    val durationSeconds: Long
) {
    /**
     * Uses the name if it is not blank, then the number. If the number is blank too, it shows
     * "Unknown Caller".
     */
    val displayName: String
        get() = if (!name.isNullOrBlank()) name else {
            if (number.isBlank()) "Unknown Caller" else number
        }
}
