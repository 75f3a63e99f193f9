/*
 * Lays out the dialer's visible area as a column with the dialed-number display, a small spacer
 * and the keypad. All editing goes through the shared dialedText state: the keypad appends to it,
 * the display trims or clears it, and the call button passes it to handleCallAction along with the
 * vault manager, the recovery dialog flag and the unlock callback. Hiding the keypad also clears
 * the text.
 */
package com.bramelor.dialervault.ui.dialer

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.data.security.VaultSecurityManager
import com.bramelor.dialervault.ui.dialer.components.DialerDisplay
import com.bramelor.dialervault.ui.dialer.components.DialerKeypad
import kotlinx.coroutines.CoroutineScope

@Composable
fun AnimatedVisibilityScope.DialerVisibleContent(
    context: Context,
    scope: CoroutineScope,
    manager: VaultSecurityManager,
    onUnlockVault: () -> Unit,
    dialedText: MutableState<String>,
    showRecoveryDialog: MutableState<Boolean>,
    isKeypadVisible: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The display stays hidden while the text is empty, so it appears with the first digit and
        // disappears once backspace or clear empties the text.
        if (dialedText.value.isNotEmpty()) {
            DialerDisplay(
                phoneNumber = dialedText.value,
                onBackspace = {
                    if (dialedText.value.isNotEmpty()) {
                        // Removes the last character, so 12# becomes 12; the enclosing check skips
                        // the write when the text is already empty.
                        dialedText.value = dialedText.value.dropLast(1)
                    }
                },
                onClearAll = {
                    dialedText.value = ""
                }
            )
        }

        Spacer(modifier = Modifier.height(4.dp))

        // Hiding the keypad also discards the dialed text, so reopening it starts from an empty
        // entry.
        DialerKeypad(
            onDigitPress = { digit ->
                if (dialedText.value.length < 24) {
                    // Reached only while the text is shorter than 24 characters, so the entry
                    // never exceeds 24; a press at length 24 is dropped.
                    dialedText.value += digit
                }
            },
            onCallPress = {
                handleCallAction(
                    context = context,
                    scope = scope,
                    dialedText = dialedText,
                    showRecoveryDialog = showRecoveryDialog,
                    manager = manager,
                    onUnlockVault = onUnlockVault
                )
            },
            onHideKeypadPress = {
                isKeypadVisible.value = false
                dialedText.value = ""
            },
            modifier = Modifier.padding(bottom = 12.dp)
        )
    }
}
