package com.bramelor.dialervault.data.security

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Emits true while first launch setup has not been completed. */
internal fun Flow<Preferences>.firstLaunchPending(): Flow<Boolean> {
    // A missing completion flag counts as not completed, so fresh stores emit true.
    return map { preferences ->
        !(preferences[VaultSecurityManager.KEY_FIRST_LAUNCH_COMPLETED] ?: false)
    }
}
