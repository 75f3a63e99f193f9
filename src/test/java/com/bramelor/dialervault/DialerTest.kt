package com.bramelor.dialervault

import android.content.ContentValues
import android.provider.CallLog
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DialerTest : AppTest() {
    @Test
    fun callHistoryShowsTheCallLog() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALL_LOG)
        setPin()
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, "+15550100"); put(CallLog.Calls.CACHED_NAME, "Alice")
            put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE); put(CallLog.Calls.DATE, System.currentTimeMillis())
        })
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Alice")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Alice").assertExists()
    }
}
