package com.bramelor.dialervault.data.security

import android.content.Context
import androidx.security.crypto.MasterKey
import java.security.MessageDigest

object SecurityUtils {
    /** SHA-256 of the text, as lowercase hex; PINs and recovery answers are stored only this way. */
    fun hashPin(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** The keystore-backed key that encrypts every vault file (EncryptedFile). */
    fun getMasterKey(context: Context): MasterKey =
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
}
