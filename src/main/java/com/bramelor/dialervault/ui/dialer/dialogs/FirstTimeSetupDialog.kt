/*
 * Collects a new secret PIN on first run in a modal dialog and hands it to the caller. Four
 * remembered states drive the UI: the PIN, its confirmation, a shared visibility flag and an error
 * message. Typing into either field clears the error. Tapping Save checks length and then
 * equality, and either sets the error or calls onConfirm with the trimmed PIN. The dialog ignores
 * dismiss requests, so it stays on screen until the caller stops composing it.
 */
package com.bramelor.dialervault.ui.dialer.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.ui.theme.dialerGreen

@Composable
fun FirstTimeSetupDialog(
    onConfirm: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only digit strings of at most six characters are ever stored here, because the PIN field's
    // change handler drops anything else.
    var masterPin by remember { mutableStateOf("") }
    var confirmMasterPin by remember { mutableStateOf("") }
    // One flag masks or reveals both fields together.
    var isMasterPinVisible by remember { mutableStateOf(false) }
    // Null means no message is shown. Save sets it and any keystroke in either field clears it.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { /* dismissal is ignored */ },
        confirmButton = {
            Button(
                onClick = {
                    val pin = masterPin.trim()
                    val confirm = confirmMasterPin.trim()
                    if (pin.length < 4) {
                        // Length is checked before equality, so "12" confirmed as "12" gets this
                        // message rather than a mismatch or success.
                        errorMessage = "PIN must be at least 4 digits"
                    } else if (pin != confirm) {
                        errorMessage = "PINs do not match"
                    } else {
                        // Reached only when the PIN has four to six digits and equals the trimmed
                        // confirmation. For example, "1234" with a confirmation of " 1234 "
                        // passes, because both sides are trimmed.
                        onConfirm(pin)
                    }
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = dialerGreen)
            ) {
                Text(text = "Save")
            }
        },
        icon = {
            Icon(imageVector = Icons.Default.Lock, contentDescription = null)
        },
        title = {
            Text(text = "Set Up Secret PIN")
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The hint echoes the PIN as it is typed and falls back to 1234 while the field is
                // empty, so typing 5678 shows #5678#.
                Text(
                    text = "Set your secret 4-digit PIN. To unlock your private vault from the phone dialer, enter #${masterPin.ifEmpty { "1234" }}# and tap Call.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // An edit that is longer than six characters or contains a non-digit is dropped
                // and the old value is kept, though the error is still cleared. For example,
                // typing "12a" leaves "12".
                OutlinedTextField(
                    value = masterPin,
                    onValueChange = { 
                        if (it.length <= 6 && it.all { char -> char.isDigit() }) {
                            masterPin = it
                        }
                        errorMessage = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "Secret PIN") },
                    placeholder = { Text(text = "1234") },
                    trailingIcon = {
                        IconButton(onClick = { isMasterPinVisible = !isMasterPinVisible }) {
                            // The icon reflects the current state: VisibilityOff while the PIN is
                            // shown, Visibility while it is masked.
                            Icon(
                                imageVector = if (isMasterPinVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = "Toggle Visibility"
                            )
                        }
                    },
                    prefix = { Text(text = "#") },
                    suffix = { Text(text = "#") },
                    visualTransformation = if (isMasterPinVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )

                // Accepts up to eight characters of any kind. A difference from the PIN surfaces
                // only when Save is tapped.
                OutlinedTextField(
                    value = confirmMasterPin,
                    onValueChange = { 
                        if (it.length <= 8) confirmMasterPin = it
                        errorMessage = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "Confirm PIN") },
                    visualTransformation = if (isMasterPinVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )

                // Shown below both fields only while errorMessage is non-null.
                errorMessage?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    )
}
