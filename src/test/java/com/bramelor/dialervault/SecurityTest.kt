/*
 * Checks SecurityManager's PIN and recovery logic directly, without UI, on the application built
 * under Robolectric with StandInsRule. One test traces how dialed strings map to the real vault,
 * the decoy vault or nothing as PINs change. The other walks through recovery setup, matching and
 * PIN reset. Assertions depend on call order, because each setter changes state that later checks
 * read.
 */
package com.bramelor.dialervault

import androidx.test.core.app.ApplicationProvider
import com.bramelor.dialervault.data.security.UnlockResult.DECOY_VAULT
import com.bramelor.dialervault.data.security.UnlockResult.NONE
import com.bramelor.dialervault.data.security.UnlockResult.REAL_VAULT
import com.bramelor.dialervault.stubs.StandInsRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    @get:Rule val standIns = StandInsRule()
    private val sm get() = ApplicationProvider.getApplicationContext<DialerVaultApp>().securityManager

    @Test
    fun dialedCodesOpenTheRealOrTheDecoyVault() = runBlocking {
        // Before any PIN is set, #1234# opens the real vault; after setPin and
        // setFirstLaunchCompleted, that same code gives NONE.
        assertEquals(REAL_VAULT, sm.verifyPinWithResult("#1234#"))
        sm.setPin("2580"); sm.setFirstLaunchCompleted(); sm.setFakePin("1111")
        assertEquals(NONE, sm.verifyPinWithResult("#1234#"))
        assertEquals(DECOY_VAULT, sm.verifyPinWithResult("#1111#"))
        assertTrue(sm.isDecoySession)
        // Surrounding spaces and the *#*#...#*#* form are accepted, while a bare PIN or empty or
        // blank input gives NONE.
        assertEquals(REAL_VAULT, sm.verifyPinWithResult(" #2580# "))
        assertFalse(sm.isDecoySession)
        assertEquals(REAL_VAULT, sm.verifyPinWithResult("*#*#2580#*#*"))
        assertEquals(NONE, sm.verifyPinWithResult("2580"))
        assertEquals(NONE, sm.verifyPinWithResult(""))
        assertEquals(NONE, sm.verifyPinWithResult("   "))
        sm.disableFakePin()
        assertEquals(NONE, sm.verifyPinWithResult("#1111#"))
    }

    @Test
    fun recoveryMatchesTheAnswerAndEmailThenResetsThePin() = runBlocking {
        sm.setRecoveryEmailOnly(" me@mail.com ")
        assertFalse(sm.isRecoveryConfigured.first())
        assertFalse(sm.verifyRecovery("rex", "me@mail.com"))
        sm.setRecoveryDetails(" Pet? ", " Rex ", " Me@Mail.com ")
        assertTrue(sm.isRecoveryConfigured.first())
        assertEquals("Pet?", sm.savedSecurityQuestion.first())
        assertTrue(sm.verifyRecovery("  REX ", " me@mail.COM "))
        assertFalse(sm.verifyRecovery("rexx", "me@mail.com"))
        assertFalse(sm.verifyRecovery("rex", "you@mail.com"))
        sm.setRecoveryEmailOnly(" new@mail.com ")
        assertTrue(sm.verifyRecovery("rex", "new@mail.com"))
        sm.resetPinViaRecovery("4321")
        assertEquals(REAL_VAULT, sm.verifyPinWithResult("#4321#"))
        assertTrue(sm.verifyCurrentPin(" 4321"))
    }
}
