/*
 * State of a cloud backup or restore run. The run is idle, in progress with a file count and the
 * current file name, or finished with a success or error message.
 */
package com.bramelor.dialervault.data.cloud

sealed class CloudSyncState {
    data object Idle : CloudSyncState()
    data class BackingUp(val current: Int, val total: Int, val currentFile: String) : CloudSyncState()
    data class Restoring(val current: Int, val total: Int, val currentFile: String) : CloudSyncState()
    data class Success(val message: String) : CloudSyncState()
    data class Error(val error: String) : CloudSyncState()
}
