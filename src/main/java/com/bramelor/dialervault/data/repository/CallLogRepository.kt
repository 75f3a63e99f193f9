/*
 * Loads the whole device call log on the IO dispatcher and turns each row into a CallLogEntry,
 * newest first. The permission check is separate, and getCallLogs does not make it itself.
 */
package com.bramelor.dialervault.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.bramelor.dialervault.data.model.CallLogEntry
import com.bramelor.dialervault.data.model.CallType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the device call log (CallLog.Calls) into CallLogEntry rows for the dialer's history list.
 */
class CallLogRepository(private val context: Context) {

    /**
     * True only when READ_CALL_LOG is granted at the moment of the call, so a grant made later is
     * seen on the next check.
     */
    fun hasCallLogPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    // Newest first; a null cursor (no provider) gives an empty list.
    suspend fun getCallLogs(): List<CallLogEntry> = withContext(Dispatchers.IO) {
        // The getLong and getString indexes below (0 to 5) follow this array's order, so
        // reordering or inserting a column means changing those indexes too.
        val projection = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION
        )
        // No selection, so every row comes back, sorted by DATE with the most recent call first.
        val cursor = context.contentResolver.query(
            CallLog.Calls.CONTENT_URI, projection, null, null, "${CallLog.Calls.DATE} DESC"
        ) ?: return@withContext emptyList()
        // `use` closes the cursor even when reading a row throws.
        cursor.use {
            val entries = mutableListOf<CallLogEntry>()
            while (it.moveToNext()) {
                // A null NUMBER becomes an empty string, while a missing CACHED_NAME stays null.
                entries += CallLogEntry(
                    id = it.getLong(0),
                    number = it.getString(1) ?: "",
                    name = it.getString(2),
                    type = when (it.getInt(3)) {
                        // Each platform type code maps to one CallType, and any other code falls
                        // to UNKNOWN.
                        CallLog.Calls.INCOMING_TYPE -> CallType.INCOMING
                        CallLog.Calls.OUTGOING_TYPE -> CallType.OUTGOING
                        CallLog.Calls.MISSED_TYPE -> CallType.MISSED
                        CallLog.Calls.REJECTED_TYPE -> CallType.REJECTED
                        CallLog.Calls.BLOCKED_TYPE -> CallType.BLOCKED
                        else -> CallType.UNKNOWN
                    },
                    date = it.getLong(4),
                    durationSeconds = it.getLong(5)
                )
            }
            // This list is the value of `use`, and so of withContext.
            entries
        }
    }
}
