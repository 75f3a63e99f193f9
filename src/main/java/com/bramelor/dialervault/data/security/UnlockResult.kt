package com.bramelor.dialervault.data.security

/** What a dialed code opens: nothing, the real vault, or the decoy vault of the fake PIN. */
enum class UnlockResult {
    NONE, REAL_VAULT, DECOY_VAULT
}
