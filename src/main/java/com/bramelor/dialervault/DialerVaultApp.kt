/*
 * Builds one manager or repository of each kind when the process starts and keeps them as fields,
 * so activities reach them by casting their application to this class.
 */
package com.bramelor.dialervault

import android.app.Application
import com.bramelor.dialervault.data.repository.CallLogRepository
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.IntruderCaptureManager
import com.bramelor.dialervault.data.security.VaultSecurityManager
import com.bramelor.dialervault.data.update.AppUpdateManager

class DialerVaultApp : Application() {
    /**
     * Set only in onCreate, so reading any of these fields before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var securityManager: VaultSecurityManager
    lateinit var vaultRepository: VaultRepository
    lateinit var callLogRepository: CallLogRepository
    lateinit var intruderManager: IntruderCaptureManager
    lateinit var updateManager: AppUpdateManager

    override fun onCreate() {
        super.onCreate()
        // Each constructor is passed the Application itself rather than an activity.
        securityManager = VaultSecurityManager(this)
        vaultRepository = VaultRepository(this)
        callLogRepository = CallLogRepository(this)
        intruderManager = IntruderCaptureManager(this)
        updateManager = AppUpdateManager(this)
    }
}
