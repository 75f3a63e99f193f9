/*
 * Shows the vault settings as one scrolling alert dialog, and on top of it whichever of three
 * sub-dialogs its entries switch on. Values from VaultSecurityManager arrive as flows collected
 * into Compose state, so the theme cards, the fake-PIN status and the plan entry redraw when the
 * manager emits. Writes go back through suspend calls launched in a composition-bound coroutine
 * scope. Each sub-dialog is driven by a remembered Boolean: its entry sets it to true and the
 * sub-dialog's own dismiss callback sets it back to false. The two PIN dialogs share PinField for
 * digit entry, while each dialog keeps its own fields and error state.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.bramelor.dialervault.DialerVaultApp
import com.bramelor.dialervault.data.security.VaultSecurityManager

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Vault settings: white/dark mode, then entries that open the change-PIN, fake-PIN and recovery
 * dialogs, the update check and the 100 GB upgrade.
 */
@Composable
fun VaultSettingsDialog(
    securityManager: VaultSecurityManager,
    onDismiss: () -> Unit,
    onUpgradeClick: () -> Unit
) {
    // The context serves the package lookup behind Check for Updates, the Turn Off and Save
    // toasts, and is handed to the dark-mode and update helpers.
    val context = LocalContext.current
    // Coroutines launched from this scope belong to this dialog's composition, so they are
    // cancelled if the dialog leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // A null preference follows the system theme, as MainActivity does.
    val isDark = securityManager.isDarkMode.collectAsState(initial = null).value ?: isSystemInDarkTheme()
    // Kept as a State instead of being unwrapped with by, so FakePinDialog gets the same object
    // and reads its current value whenever it recomposes.
    val isFakePinActive = securityManager.isFakePinEnabled.collectAsState(initial = false)
    // Starts as false until the flow's first value arrives, so the Upgrade entry can appear
    // briefly even when a lifetime plan is active.
    val isLifetime100GB by securityManager.isLifetime100GB.collectAsState(initial = false)
    // Each of these three flags adds one sub-dialog below the AlertDialog while it is true. Plain
    // remember keeps them across recompositions, but not across a recreated activity.
    val showChangePin = remember { mutableStateOf(false) }
    val showFakePin = remember { mutableStateOf(false) }
    val showSecurityQuestion = remember { mutableStateOf(false) }

    // Close and a tap outside only call onDismiss; whether this dialog disappears is up to the
    // caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Vault Settings") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Two equal-width cards (weight 1f each) choose the theme. The marked card follows
                // isDark, which already falls back to the system theme when no preference is
                // saved.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // White mode is written directly as false with setDarkMode.
                    Card(onClick = { scope.launch { securityManager.setDarkMode(false) } }, modifier = Modifier.weight(1f)) {
                        VaultSettingsWhiteModeContent(isDark = isDark)
                    }
                    // Unlike the white card, dark mode goes through activateDarkMode, which is
                    // also given the context.
                    Card(onClick = { scope.launch { activateDarkMode(securityManager, context) } }, modifier = Modifier.weight(1f)) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(Icons.Filled.DarkMode, contentDescription = "Dark Mode", modifier = Modifier.size(22.dp))
                            // Bold text and the Active marker flag the chosen card; with isDark
                            // false this card reads Select.
                            Text("Dark Mode", fontWeight = if (isDark) FontWeight.Bold else FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
                            Text(if (isDark) "\u25cf Active" else "Select", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // Each entry only sets its flag. The sub-dialog is composed after the AlertDialog,
                // so it stacks above this dialog while this one stays open.
                SettingsEntry(Icons.Filled.Lock, "Change PIN") { showChangePin.value = true }
                // The trailing status reads the same State that FakePinDialog receives, so both
                // show the same value.
                SettingsEntry(Icons.Filled.VisibilityOff, "Fake PIN", trailing = { FakePinStatusText(isFakePinActive) }) {
                    showFakePin.value = true
                }
                SettingsEntry(Icons.Filled.Security, "Security Question & Recovery Email") { showSecurityQuestion.value = true }
                SettingsEntry(Icons.Filled.SystemUpdate, "Check for Updates") {
                    // versionName can be null in PackageInfo and becomes an empty string. The
                    // lookup of the app's own package runs on the click itself, before the
                    // coroutine starts.
                    val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
                    // as? passes null to checkForAppUpdates instead of throwing when the
                    // application is not a DialerVaultApp. onDismiss is passed along as well.
                    scope.launch { checkForAppUpdates(context.applicationContext as? DialerVaultApp, context, versionName, onDismiss) }
                }
                // The label and the click depend on the plan. The active-plan row has an empty
                // click handler, so tapping it does nothing.
                if (isLifetime100GB) {
                    SettingsEntry(Icons.Filled.CloudUpload, "100 GB Lifetime Plan active") {}
                } else {
                    SettingsEntry(Icons.Filled.CloudUpload, "Upgrade to 100 GB", onClick = onUpgradeClick)
                }
            }
        }
    )

    // Present only while its flag is set. The dismiss callback clears the flag, and the next
    // recomposition removes the dialog.
    if (showChangePin.value) ChangePinDialog(securityManager) { showChangePin.value = false }
    // The State object is passed rather than its value, so the title status and the Turn Off
    // button follow later emissions.
    if (showFakePin.value) FakePinDialog(securityManager, isFakePinActive) { showFakePin.value = false }
    if (showSecurityQuestion.value) SecurityQuestionDialog(securityManager) { showSecurityQuestion.value = false }
}

/**
 * Draws one settings row. The whole row is clickable. The icon has no content description because
 * the headline already labels the row. The transparent container lets the dialog surface show
 * through. A null trailing leaves the slot empty.
 */
@Composable
private fun SettingsEntry(icon: ImageVector, title: String, trailing: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = trailing,
        modifier = Modifier.clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/** A PIN field: digits only, up to 6, masked unless shown, with the given eye toggle. */
@Composable
private fun PinField(value: MutableState<String>, label: String, showPassword: Boolean, errorMessage: MutableState<String?>, toggle: @Composable () -> Unit) {
    // A change that is longer than 6 characters, or that holds any non-digit, is dropped whole and
    // the field keeps its previous value; pasting "12a4" leaves the field unchanged. The shared
    // error is cleared on every change, whether accepted or not.
    OutlinedTextField(
        value = value.value,
        onValueChange = {
            if (it.length <= 6 && it.all { char -> char.isDigit() }) value.value = it
            errorMessage.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = toggle,
        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true
    )
}

/** Change PIN: a wrong current PIN is refused by changePinSubmit and the dialog stays open. */
@Composable
fun ChangePinDialog(securityManager: VaultSecurityManager, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both PINs live only in this dialog's remembered state and start empty each time it opens.
    val currentPin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    // One flag drives both fields, so the eye toggle on either field reveals both PINs.
    val showPassword = remember { mutableStateOf(false) }
    // Null hides the error line; any keystroke in a PinField sets it back to null.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Update PIN is enabled only when the current PIN is non-empty and the new one has at least 4
    // digits. With PinField's cap, that makes the new PIN 4 to 6 digits; current "1" with new
    // "123" keeps the button disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Change PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PinField(currentPin, "Current PIN", showPassword.value, errorMessage) { changePinVisibilityToggle(showPassword) }
                PinField(newPin, "New PIN", showPassword.value, errorMessage) { changePinVisibilityToggle(showPassword) }
                // AnimatedVisibility hides the error while it is null; the error text is drawn
                // from the same state.
                AnimatedVisibility(visible = errorMessage.value != null) { changePinErrorText(errorMessage) }
            }
        },
        confirmButton = {
            Button(
                onClick = { scope.launch { changePinSubmit(securityManager, currentPin.value, newPin.value, context, onDismiss, errorMessage) } },
                enabled = currentPin.value.isNotEmpty() && newPin.value.length >= 4
            ) { Text("Update PIN") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** Fake PIN: opens the decoy vault; one equal to the real PIN is refused by fakePinSubmit. */
@Composable
fun FakePinDialog(securityManager: VaultSecurityManager, isFakePinActive: State<Boolean>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty on every opening; a fake PIN that is already set is not loaded into it.
    val fakePin = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Set Fake PIN needs at least 4 digits, so 4 to 6 with PinField's cap. The dismiss row adds
    // Turn Off only while the fake PIN is reported active.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Fake PIN")
                FakePinStatusText(isFakePinActive)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                fakePinDescriptionText(fakePin)
                PinField(fakePin, "Fake PIN", showPassword.value, errorMessage) { fakePinVisibilityToggle(showPassword) }
                // Reuses the change-PIN error text, driven by this dialog's own errorMessage.
                AnimatedVisibility(visible = errorMessage.value != null) { changePinErrorText(errorMessage) }
            }
        },
        confirmButton = {
            Button(
                onClick = { scope.launch { fakePinSubmit(securityManager, fakePin.value, context, onDismiss, errorMessage) } },
                enabled = fakePin.value.length >= 4
            ) { Text("Set Fake PIN") }
        },
        dismissButton = {
            Row {
                // Read from the shared State, so the button appears or goes as soon as the manager
                // emits a new value.
                if (isFakePinActive.value) {
                    TextButton(onClick = {
                        scope.launch {
                            // The toast and onDismiss run only after disableFakePin has completed.
                            securityManager.disableFakePin()
                            Toast.makeText(context, "Fake PIN turned off", Toast.LENGTH_SHORT).show()
                            onDismiss()
                        }
                    }) { Text("Turn Off") }
                }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        }
    )
}

/** Security question and recovery email, used to reset a forgotten PIN and to find cloud backups. */
@Composable
fun SecurityQuestionDialog(securityManager: VaultSecurityManager, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shows the first predefined question until the saved one, if any, has loaded.
    val selectedQuestion = remember { mutableStateOf(PREDEFINED_SECURITY_QUESTIONS.first()) }
    val dropdownExpanded = remember { mutableStateOf(false) }
    // The answer is never prefilled, so every save needs it typed again.
    val answer = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Both helper objects are built once and given the MutableState objects themselves, not their
    // values, so they see later changes.
    val dropdownContent = remember { SecurityQuestionDropdownContent(selectedQuestion, dropdownExpanded) }
    val errorText = remember { SecurityQuestionErrorText(errorMessage) }

    // Starts from the saved question and email, if any.
    LaunchedEffect(Unit) {
        // first() takes only the current value of each flow, and a null keeps the default. Later
        // changes to the saved values do not reach the open dialog, and anything typed before this
        // finishes can be overwritten.
        securityManager.savedSecurityQuestion.first()?.let { selectedQuestion.value = it }
        securityManager.savedRecoveryEmail.first()?.let { email.value = it }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Security Question & Recovery Email") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Expansion runs through dropdownExpanded both ways: a tap on the anchor changes
                // it, and dismissing the menu sets it to false.
                ExposedDropdownMenuBox(
                    expanded = dropdownExpanded.value,
                    onExpandedChange = { dropdownExpanded.value = it }
                ) {
                    // Read-only with a no-op onValueChange, so a question can be chosen only from
                    // the menu. PrimaryNotEditable anchors the menu to this field.
                    OutlinedTextField(
                        value = selectedQuestion.value,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Security Question") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownExpanded.value) },
                        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
                    )
                    // Closes on outside taps through its own onDismissRequest.
                    ExposedDropdownMenu(
                        expanded = dropdownExpanded.value,
                        onDismissRequest = { dropdownExpanded.value = false }
                    ) {
                        // The remembered content object is invoked inside this menu's scope.
                        with(dropdownContent) { invoke() }
                    }
                }
                // Editing clears any earlier error, just as the PIN fields do.
                OutlinedTextField(
                    value = answer.value,
                    onValueChange = { answer.value = it; errorMessage.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Answer") },
                    singleLine = true
                )
                // The email keyboard only shapes input; the address format is not checked anywhere
                // in this dialog.
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it; errorMessage.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Recovery Email") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true
                )
                // The error text object is invoked inside the AnimatedVisibility scope, just as
                // the dropdown content is invoked inside the menu.
                AnimatedVisibility(visible = errorMessage.value != null) { with(errorText) { invoke() } }
            }
        },
        confirmButton = {
            Button(onClick = {
                if (answer.value.isBlank() || email.value.isBlank()) {
                    // An answer or email that is blank (empty, or only spaces) is refused here,
                    // before any write.
                    errorMessage.value = "Please enter both an answer and a recovery email"
                } else {
                    // The toast and onDismiss follow only after setRecoveryDetails completes; the
                    // selected question, answer and email are written together.
                    scope.launch {
                        securityManager.setRecoveryDetails(selectedQuestion.value, answer.value, email.value)
                        Toast.makeText(context, "Recovery details saved", Toast.LENGTH_SHORT).show()
                        onDismiss()
                    }
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
