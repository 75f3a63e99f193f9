/*
 * Refreshes the shared call log state whenever the call log provider reports a change, passing
 * refreshCallLogs the same scope, repository and two Compose state holders given at construction.
 */
package com.bramelor.dialervault.ui.dialer

import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.bramelor.dialervault.data.model.CallLogEntry
import com.bramelor.dialervault.data.repository.CallLogRepository
import kotlinx.coroutines.CoroutineScope

class CallLogContentObserver(
    private val scope: CoroutineScope,
    private val callLogRepository: CallLogRepository,
    private val hasCallLogPermission: MutableState<Boolean>,
    private val callLogs: MutableState<List<CallLogEntry>>,
    handler: Handler
) : ContentObserver(handler) {

    /**
     * Runs on the thread of the handler given to the ContentObserver constructor; selfChange is
     * not checked, so every notification triggers a full refresh.
     */
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)

        refreshCallLogs(
            scope = scope,
            callLogRepository = callLogRepository,
            hasCallLogPermission = hasCallLogPermission,
            callLogs = callLogs
        )
    }
}
