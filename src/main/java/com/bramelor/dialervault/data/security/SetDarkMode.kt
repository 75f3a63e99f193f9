package com.bramelor.dialervault.data.security

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the preferred dark mode state. */
internal fun MutablePreferences.setDarkMode(isDark: Boolean) {
    // Writes the value as given, replacing any earlier stored mode.
    this[VaultSecurityManager.KEY_DARK_MODE] = isDark
}
