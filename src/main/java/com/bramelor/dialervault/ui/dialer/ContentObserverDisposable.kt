/*
 * Serves as the cleanup returned from a DisposableEffect: dispose removes the lifecycle observer
 * and then unregisters the call log content observer, so both registrations end when the effect
 * leaves composition.
 */
package com.bramelor.dialervault.ui.dialer

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ContentObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val contentObserver: CallLogContentObserver
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)

        // An exception from unregistering is swallowed, so dispose still completes after the
        // lifecycle observer has been removed.
        try {
            context.contentResolver.unregisterContentObserver(contentObserver)
        } catch (_: Exception) {
            // Failures while unregistering are ignored
        }
    }
}
