/*
 * Switches dark mode on through the vault security manager, then confirms it with a short toast on
 * the given context.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import android.content.Context
import android.widget.Toast
import com.bramelor.dialervault.data.security.VaultSecurityManager

suspend fun activateDarkMode(
    securityManager: VaultSecurityManager,
    context: Context,
) {
    securityManager.setDarkMode(true)
    Toast.makeText(context, "Dark mode activated", Toast.LENGTH_SHORT).show()
}
