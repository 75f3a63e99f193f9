/*
 * Keeps the vault's PIN, decoy PIN, recovery answer and cloud-backup settings in one Preferences
 * DataStore and checks entered codes against them. Setters clean the input, hash it with
 * SecurityUtils.hashPin and write it inside edit. The read-only Flows map each DataStore emission
 * to a single setting. Checks take one snapshot with data.first() and compare hashes, so a value
 * must be cleaned the same way when it is stored and when it is checked. verifyPinWithResult also
 * sets the in-memory isDecoySession flag, which is never written to storage.
 */
package com.bramelor.dialervault.data.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore for the file name "vault_settings", and every Context reaches
 * that same store through it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore("vault_settings")

/**
 * Every Flow and edit here goes through context.dataStore, so separate instances read and write
 * the same stored values, but each instance has its own session flags.
 */
class VaultSecurityManager(private val context: Context) {

    companion object {
        /**
         * The string names are the keys on disk. Renaming one leaves any value already stored
         * under the old name unread.
         */
        internal val KEY_PIN_HASH = stringPreferencesKey("secret_pin_hash")
        internal val KEY_FIRST_LAUNCH_COMPLETED = booleanPreferencesKey("first_launch_done")
        internal val KEY_DARK_MODE = booleanPreferencesKey("is_dark_mode")
        internal val KEY_FAKE_PIN_HASH = stringPreferencesKey("fake_pin_hash")
        internal val KEY_FAKE_PIN_ENABLED = booleanPreferencesKey("fake_pin_enabled")
        internal val KEY_SECURITY_QUESTION = stringPreferencesKey("security_question")
        internal val KEY_SECURITY_ANSWER_HASH = stringPreferencesKey("security_answer_hash")
        internal val KEY_RECOVERY_EMAIL = stringPreferencesKey("recovery_email")
        internal val KEY_CLOUD_BACKUP_ENABLED = booleanPreferencesKey("cloud_backup_enabled")
        internal val KEY_LAST_BACKUP_TIME = longPreferencesKey("last_cloud_backup_time")
        internal val KEY_CLOUD_STORAGE_USED = longPreferencesKey("cloud_storage_used_bytes")
        internal val KEY_IS_LIFETIME_100GB = booleanPreferencesKey("is_lifetime_100gb")

        /**
         * Stands in for the PIN when no PIN hash is stored yet, and when setPin is given no digits
         * at all.
         */
        const val DEFAULT_PIN = "1234"

        // Storage tier constants
        const val FREE_TIER_BYTES: Long = 1_024L * 1_024L * 1_024L       // 1 GB
        const val LIFETIME_TIER_BYTES: Long = 100L * 1_024L * 1_024L * 1_024L  // 100 GB
    }

    // Global memory flags for session state
    var isDecoySession = false
    // Like isDecoySession, this is a plain field: it resets when the instance is recreated and is
    // never saved to the DataStore.
    var isLaunchingExternalIntent = false

    val isFirstLaunch: Flow<Boolean> = context.dataStore.data.firstLaunchPending()

    // Stays null until a value is saved, so callers can tell "never chosen" apart from false.
    val isDarkMode: Flow<Boolean?> = context.dataStore.data.map { preferences ->
        preferences[KEY_DARK_MODE]
    }

    val isFakePinEnabled: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_FAKE_PIN_ENABLED] ?: false
    }

    // Gives true only when all three recovery keys are present. Setting only the email leaves it
    // false.
    val isRecoveryConfigured: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_SECURITY_QUESTION] != null && 
        preferences[KEY_SECURITY_ANSWER_HASH] != null && 
        preferences[KEY_RECOVERY_EMAIL] != null
    }

    val savedSecurityQuestion: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[KEY_SECURITY_QUESTION]
    }

    val savedRecoveryEmail: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[KEY_RECOVERY_EMAIL]
    }

    suspend fun setFirstLaunchCompleted() {
        context.dataStore.edit { it.setFirstLaunchCompleted() }
    }

    suspend fun setDarkMode(isDark: Boolean) {
        context.dataStore.edit { it.setDarkMode(isDark) }
    }

    // Only digits are kept, so "12a3 " is stored as the hash of "123". Input with no digits stores
    // the hash of DEFAULT_PIN.
    suspend fun setPin(pin: String) {
        val cleanPin = pin.trim().filter { it.isDigit() }
        val hashed = SecurityUtils.hashPin(if (cleanPin.isNotBlank()) cleanPin else DEFAULT_PIN)
        context.dataStore.edit { it.setPin(hashed) }
    }

    suspend fun verifyCurrentPin(pin: String): Boolean {
        val cleanPin = pin.trim().filter { it.isDigit() }
        // Input with no digits is rejected before storage is read. When no PIN is stored, the
        // check is against DEFAULT_PIN's hash.
        if (cleanPin.isEmpty()) return false
        val currentPrefs = context.dataStore.data.first()
        val storedHash = currentPrefs[KEY_PIN_HASH] ?: SecurityUtils.hashPin(DEFAULT_PIN)
        val enteredHash = SecurityUtils.hashPin(cleanPin)
        return enteredHash == storedHash
    }

    suspend fun setFakePin(pin: String) {
        val cleanPin = pin.trim().filter { it.isDigit() }
        // Input with no digits returns silently and leaves any existing decoy PIN and its enabled
        // flag unchanged.
        if (cleanPin.isNotBlank()) {
            val hashed = SecurityUtils.hashPin(cleanPin)
            context.dataStore.edit { it.setFakePin(hashed) }
        }
    }

    suspend fun disableFakePin() {
        context.dataStore.edit { it.disableFakePin() }
    }

    suspend fun setRecoveryDetails(question: String, answer: String, email: String) {
        val cleanQuestion = question.trim()
        // The answer is trimmed and lowercased before hashing, the same as in verifyRecovery, so "
        // Paris " later matches "paris".
        val cleanAnswer = answer.trim().lowercase()
        val cleanEmail = email.trim()
        val answerHash = SecurityUtils.hashPin(cleanAnswer)
        context.dataStore.edit { it.setRecoveryDetails(cleanQuestion, answerHash, cleanEmail) }
    }

    suspend fun setRecoveryEmailOnly(email: String) {
        context.dataStore.edit { it.setRecoveryEmailOnly(email) }
    }

    suspend fun verifyRecovery(answer: String, email: String): Boolean {
        val currentPrefs = context.dataStore.data.first()
        // Recovery fails when either the answer hash or the email was never stored.
        val storedHash = currentPrefs[KEY_SECURITY_ANSWER_HASH] ?: return false
        val storedEmail = currentPrefs[KEY_RECOVERY_EMAIL] ?: return false
        
        val cleanAnswer = answer.trim().lowercase()
        val enteredHash = SecurityUtils.hashPin(cleanAnswer)
        
        return enteredHash == storedHash && storedEmail.equals(email.trim(), ignoreCase = true)
    }

    // Does no recovery check of its own. It applies setPin's digit filter and its fallback to
    // DEFAULT_PIN.
    suspend fun resetPinViaRecovery(newPin: String) {
        setPin(newPin)
    }

    suspend fun verifyPinWithResult(input: String): UnlockResult {
        val cleanInput = input.trim()
        if (cleanInput.isEmpty()) return UnlockResult.NONE
        
        // The input is accepted when it is wrapped in "#...#" (at least 3 chars), "*#...#" (at
        // least 4) or "*#*#...#*#*" (at least 6), or when it starts with "#" and has at least 5
        // chars. For example, "#1234" passes through the last rule, and "#12" fails every rule.
        val isMatchTrigger =
            (cleanInput.startsWith("#") && cleanInput.endsWith("#") && cleanInput.length >= 3) ||
            (cleanInput.startsWith("*#") && cleanInput.endsWith("#") && cleanInput.length >= 4) ||
            (cleanInput.startsWith("*#*#") && cleanInput.endsWith("#*#*") && cleanInput.length >= 6) ||
            (cleanInput.startsWith("#") && cleanInput.length >= 5)

        if (!isMatchTrigger) return UnlockResult.NONE

        val currentPrefs = context.dataStore.data.first()
        val storedPinHash = currentPrefs[KEY_PIN_HASH] ?: SecurityUtils.hashPin(DEFAULT_PIN)
        val fakePinHash = currentPrefs[KEY_FAKE_PIN_HASH]
        val fakePinEnabled = currentPrefs[KEY_FAKE_PIN_ENABLED] ?: false
        
        // All non-digits are stripped, so "*#*#1234#*#*" is compared as "1234".
        val digitsOnly = cleanInput.filter { it.isDigit() }
        val enteredHash = SecurityUtils.hashPin(digitsOnly)
        
        // The decoy PIN is checked first, so if it has the same hash as the real PIN, the decoy
        // vault opens.
        if (fakePinEnabled && fakePinHash != null && enteredHash == fakePinHash) {
            isDecoySession = true
            return UnlockResult.DECOY_VAULT
        }
        
        if (enteredHash == storedPinHash) {
            isDecoySession = false
            return UnlockResult.REAL_VAULT
        }
        
        return UnlockResult.NONE
    }

    // Returns true for both the real and the decoy vault, and still sets isDecoySession as a side
    // effect.
    suspend fun verifyPin(input: String): Boolean {
        return verifyPinWithResult(input) != UnlockResult.NONE
    }

    // ── Cloud Backup & Storage ──────────

    /** Whether the user has enabled cloud backup */
    val isCloudBackupEnabled: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_CLOUD_BACKUP_ENABLED] ?: false
    }

    /** Unix timestamp (ms) of the last cloud backup */
    val lastBackupTime: Flow<Long?> = context.dataStore.data.map { preferences ->
        preferences[KEY_LAST_BACKUP_TIME]
    }

    /** Cloud storage used, in bytes */
    val cloudStorageUsedBytes: Flow<Long> = context.dataStore.data.map { preferences ->
        preferences[KEY_CLOUD_STORAGE_USED] ?: 0L
    }

    /** True once the Lifetime 100 GB tier has been activated */
    val isLifetime100GB: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_IS_LIFETIME_100GB] ?: false
    }

    suspend fun setCloudBackupEnabled(enabled: Boolean) {
        context.dataStore.edit { it.setCloudBackupEnabled(enabled) }
    }

    // The default is evaluated on each call, so calling with no argument records the current time.
    suspend fun updateLastBackupTime(timestamp: Long = System.currentTimeMillis()) {
        context.dataStore.edit { it[KEY_LAST_BACKUP_TIME] = timestamp }
    }

    suspend fun updateCloudStorageUsed(bytes: Long) {
        context.dataStore.edit { it[KEY_CLOUD_STORAGE_USED] = bytes }
    }

    /**
     * Upgrades the user to the 100 GB Lifetime tier.
     */
    suspend fun activateLifetime100GB() {
        // Sets the flag that isLifetime100GB maps from, so that Flow emits true after this edit
        // completes.
        context.dataStore.edit { it.activateLifetime100GB() }
    }
}
