package com.bramelor.dialervault.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog

/**
 * STAND-IN for the phone's call log (not part of the app): the OS provider behind
 * CallLog.Calls.CONTENT_URI does not exist on the JVM host. It keeps the rows the host inserts in
 * memory, answers queries newest first with the asked columns, and notifies observers on change.
 * Registered for CallLog.AUTHORITY by StandIns.
 */
class FakeCallLogProvider : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION)
        return MatrixCursor(columns).apply {
            rows.sortedByDescending { it.getAsLong(CallLog.Calls.DATE) ?: 0L }
                .forEach { row -> addRow(columns.map { row.get(it) }) }
            setNotificationUri(context!!.contentResolver, uri)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put(CallLog.Calls._ID, nextId++) }
        rows.add(row)
        context!!.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, row.getAsLong(CallLog.Calls._ID))
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val count = rows.size
        rows.clear()
        context!!.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        return count
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
