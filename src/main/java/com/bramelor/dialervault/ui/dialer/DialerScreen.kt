/*
 * Builds the dialer screen: a searchable call history list, a slide-up keypad panel, and the
 * dialogs for first PIN setup and PIN recovery. DialerScreen keeps all screen state in remembered
 * MutableState holders and passes them to plain top-level functions, which write results back into
 * the same holders so Compose recomposes. refreshCallLogs loads the call list on first
 * composition, on every ON_RESUME, on notifications from a content observer on the call log
 * provider, and from the manual refresh button. handleCallAction takes a dialed entry and either
 * opens RecoverPinDialog, unlocks the vault through the caller's callback, or falls through to
 * makePhoneCall. RecoverPinDialog moves from an identity check to new-PIN entry inside one dialog
 * before handing the PIN to the security manager.
 */
package com.bramelor.dialervault.ui.dialer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import com.bramelor.dialervault.DialerVaultApp
import com.bramelor.dialervault.data.model.CallLogEntry
import com.bramelor.dialervault.data.repository.CallLogRepository
import com.bramelor.dialervault.data.security.UnlockResult
import com.bramelor.dialervault.data.security.VaultSecurityManager
import com.bramelor.dialervault.ui.dialer.components.CallHistoryList
import com.bramelor.dialervault.ui.dialer.components.DialerTopBar
import com.bramelor.dialervault.ui.dialer.dialogs.FirstTimeSetupDialog
import com.bramelor.dialervault.ui.theme.dialerGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Root composable of the screen. context defaults to LocalContext.current, and every helper, toast
 * and content observer registration below uses this one value. The screen's state lives in the
 * remember blocks below, which survive recomposition but start again from their initial values
 * when the screen leaves composition.
 */
@Composable
fun DialerScreen(
    onUnlockVault: () -> Unit,
    securityManager: VaultSecurityManager,
    callLogRepository: CallLogRepository,
    context: Context = LocalContext.current
) {
    // Shared with the keypad panel and with history rows through onPrefillDial; a non-empty value
    // alone is enough to keep the keypad on screen.
    val dialedText = remember { mutableStateOf("") }
    // Passed both to the top bar, which edits it, and to CallHistoryList, which receives it
    // alongside the full log list.
    val searchQuery = remember { mutableStateOf("") }
    // The manual keypad toggle, set by the FAB and by onPrefillDial and handed to the keypad
    // panel.
    val isKeypadVisible = remember { mutableStateOf(false) }
    // Tied to this composition, so coroutines started by refreshCallLogs, handleCallAction or the
    // setup dialog are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // First-launch state
    val isFirstLaunch by securityManager.isFirstLaunch.collectAsState(initial = false)
    // Shown together with isFirstLaunch, and handed to setUpPin once a PIN is confirmed.
    val showSetupDialog = remember { mutableStateOf(false) }
    // Set by handleCallAction for the two recovery codes and cleared by the dialog's onDismiss, so
    // each opening of RecoverPinDialog starts with fresh input state.
    val showRecoveryDialog = remember { mutableStateOf(false) }

    // Call log live states
    val callLogs = remember { mutableStateOf<List<CallLogEntry>>(emptyList()) }
    // Seeded once from the repository at first composition. Afterwards it changes only through the
    // permission launcher result and refreshCallLogs, which re-reads the permission on every run.
    val hasCallLogPermission = remember { mutableStateOf(callLogRepository.hasCallLogPermission()) }

    // Request the READ_CALL_LOG permission
    val callLogPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            hasCallLogPermission.value = isGranted
            if (isGranted) {
                // Loads the list as soon as access is granted, without waiting for the next
                // resume.
                refreshCallLogs(scope, callLogRepository, hasCallLogPermission, callLogs)
            } else {
                // On denial callLogs is left unchanged and hasCallLogPermission becomes false, so
                // CallHistoryList gets hasPermission false along with a callback that can launch
                // this same request again.
                Toast.makeText(context, "Call log permission is required to show history", Toast.LENGTH_SHORT).show()
            }
        }
    )

    // Load the call logs on launch, requesting the call log permission if not granted
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once per entry into composition, so the permission
        // prompt is not repeated on recomposition.
        if (!callLogRepository.hasCallLogPermission()) {
            callLogPermissionLauncher.launch(Manifest.permission.READ_CALL_LOG)
        } else {
            refreshCallLogs(scope, callLogRepository, hasCallLogPermission, callLogs)
        }
    }

    // Refresh logs whenever the screen resumes
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: if the owner changes, the dispose result runs for the old
    // registration and both observers are registered again.
    DisposableEffect(lifecycleOwner) {
        // An observer added to an already-resumed lifecycle also receives ON_RESUME. This path
        // therefore reloads the list on first display as well as on every return to the
        // foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshCallLogs(scope, callLogRepository, hasCallLogPermission, callLogs)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)

        // Listen to real-time database inserts/changes in Call Logs for instant list updates
        val handler = Handler(Looper.getMainLooper())
        // Gets the main-looper Handler and the same state holders that refreshCallLogs writes.
        val callLogObserver = CallLogContentObserver(scope, callLogRepository, hasCallLogPermission, callLogs, handler)

        try {
            // notifyForDescendants is true, so changes to any URI below CallLog.Calls.CONTENT_URI
            // are reported, not only changes to the table URI itself. If registration throws, the
            // exception is dropped and callLogObserver is still passed to the dispose result
            // below.
            context.contentResolver.registerContentObserver(
                CallLog.Calls.CONTENT_URI,
                true,
                callLogObserver
            )
        } catch (e: Exception) {
            // Live updates are optional; the list still refreshes on resume
        }

        // As the last expression of the DisposableEffect block, this is the effect's dispose
        // result. It receives both observers and the context they were registered with, and its
        // teardown runs when the key changes or the screen leaves composition.
        ContentObserverDisposable(lifecycleOwner, observer, context, callLogObserver)
    }

    // First-time PIN setup
    if (isFirstLaunch || showSetupDialog.value) {
        // isFirstLaunch is false until its flow emits, so on a first launch this dialog appears
        // only after the security manager's first value arrives.
        FirstTimeSetupDialog(
            onConfirm = { pin ->
                scope.launch {
                    // The toast and flag change happen only after the PIN is stored.
                    setUpPin(securityManager, pin, context, showSetupDialog)
                }
            }
        )
    }

    // Recover PIN prompt dialog
    if (showRecoveryDialog.value) {
        // Composed only while showRecoveryDialog is true. Dismissing removes it from composition,
        // which discards its typed answer, email and PIN fields.
        RecoverPinDialog(
            securityManager = securityManager,
            onDismiss = { showRecoveryDialog.value = false }
        )
    }

    // Determine whether keypad should be shown (triggered manually, or if user has already started typing a number)
    val isKeypadEffectivelyVisible = isKeypadVisible.value || dialedText.value.isNotEmpty()

    // Insets come from statusBarsPadding and navigationBarsPadding applied here, and the
    // Scaffold's content padding is passed on to the Column below.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        snackbarHost = {
            SnackbarHost(snackbarHostState)
        },
        floatingActionButton = {
            // Hide the FAB while the keypad is shown
            if (!isKeypadEffectivelyVisible) {
                // Shown only while the toggle is off and no text is typed. Tapping it sets the
                // toggle, and the keypad then stays up until both the toggle and the text are
                // cleared.
                FloatingActionButton(
                    onClick = { isKeypadVisible.value = true },
                    modifier = Modifier.padding(end = 4.dp, bottom = 8.dp),
                    shape = CircleShape,
                    containerColor = dialerGreen,
                    contentColor = Color.White,
                    elevation = FloatingActionButtonDefaults.elevation(
                        defaultElevation = 6.dp,
                        pressedElevation = 10.dp
                    ),
                    content = {
                        Icon(
                            imageVector = Icons.Default.Dialpad,
                            contentDescription = "Open Keypad",
                            modifier = Modifier.size(24.dp)
                        )
                    }
                )
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header with search bar
            DialerTopBar(
                searchQuery = searchQuery.value,
                onSearchChange = { searchQuery.value = it },
                onRefresh = {
                    refreshCallLogs(scope, callLogRepository, hasCallLogPermission, callLogs)
                    Toast.makeText(context, "Call history refreshed", Toast.LENGTH_SHORT).show()
                }
            )

            // Middle Section: Call History List
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Call Log Details List
                CallHistoryList(
                    logs = callLogs.value,
                    hasPermission = hasCallLogPermission.value,
                    onRequestPermission = {
                        callLogPermissionLauncher.launch(Manifest.permission.READ_CALL_LOG)
                    },
                    onCall = { phone ->
                        makePhoneCall(context, phone)
                    },
                    onPrefillDial = { phone ->
                        dialedText.value = phone
                        isKeypadVisible.value = true
                    },
                    searchQuery = searchQuery.value,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Bottom Section: Keypad Panel, slides down or up into view
            AnimatedVisibility(
                visible = isKeypadEffectivelyVisible,
                enter = slideInVertically(initialOffsetY = { it / 2 }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { it / 2 }) + fadeOut()
            ) {
                // Hiding clears both isKeypadVisible and the typed text, because visibility
                // also depends on the typed text.
                DialerVisibleContent(
                    context = context,
                    scope = scope,
                    manager = securityManager,
                    onUnlockVault = onUnlockVault,
                    dialedText = dialedText,
                    showRecoveryDialog = showRecoveryDialog,
                    isKeypadVisible = isKeypadVisible
                )
            }
        }
    }
}

// Re-checks the permission and reloads the call logs if it is granted
fun refreshCallLogs(
    scope: CoroutineScope,
    callLogRepository: CallLogRepository,
    hasCallLogPermission: MutableState<Boolean>,
    callLogs: MutableState<List<CallLogEntry>>
) {
    // The launch returns to the caller at once, and the list updates later. Because it uses the
    // composition's scope, the work stops if the screen leaves composition.
    scope.launch {
        // Re-read on every call, so a grant or revoke made in system settings while the app was
        // paused shows up on the next resume. When access is lost, callLogs is not touched and
        // keeps the entries it last held.
        hasCallLogPermission.value = callLogRepository.hasCallLogPermission()
        if (hasCallLogPermission.value) {
            // Replaces the whole list each time; there is no merge with the previous entries.
            callLogs.value = callLogRepository.getCallLogs()
        }
    }
}

/**
 * Starts or prepares a call for a number. Failure is reported only by a toast and is never thrown
 * to the caller.
 */
fun makePhoneCall(context: Context, numberToCall: String) {
    val cleanNumber = numberToCall.trim()
    // Whitespace-only input such as "   " trims to empty and returns with no feedback, unlike
    // handleCallAction's blank check, which shows a toast.
    if (cleanNumber.isBlank()) {
        return
    }
    // CALL_PHONE picks the intent: if granted, the call starts at once; if not, the system dialer
    // opens with the number filled in for the user to confirm.
    val hasCallPhonePermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CALL_PHONE
    ) == PackageManager.PERMISSION_GRANTED
    try {
        if (hasCallPhonePermission) {
            val callIntent = Intent(Intent.ACTION_CALL).apply {
                // Uri.encode escapes characters such as '#' and spaces. For "*#123#" the data
                // becomes "tel:*%23123%23"; an unescaped '#' would be read as the start of a URI
                // fragment and would cut the number short.
                data = Uri.parse("tel:" + Uri.encode(cleanNumber))
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity,
                // such as the application context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(callIntent)
        } else {
            val dialIntent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:" + Uri.encode(cleanNumber))
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(dialIntent)
        }
    } catch (e: Exception) {
        // Catches any exception from startActivity, including ActivityNotFoundException when no
        // app handles tel: URIs, and SecurityException.
        Toast.makeText(context, "Unable to initiate phone call", Toast.LENGTH_SHORT).show()
    }
}

// Opens the recovery dialog for the recovery codes, unlocks the vault for a valid PIN, otherwise places the call
fun handleCallAction(
    context: Context,
    scope: CoroutineScope,
    dialedText: MutableState<String>,
    showRecoveryDialog: MutableState<Boolean>,
    manager: VaultSecurityManager,
    onUnlockVault: () -> Unit,
    number: String = dialedText.value
) {
    // number defaults to the current dialedText, but callers may pass another value. Blank input
    // is rejected here, before the recovery codes or any PIN check.
    if (number.isBlank()) {
        Toast.makeText(context, "Enter a number or secret code", Toast.LENGTH_SHORT).show()
        return
    }
    // trimmed is used for the recovery codes, the secret-pattern test and the failed-attempt
    // record. verifyPinWithResult and makePhoneCall receive number as given, and makePhoneCall
    // trims it itself.
    val trimmed = number.trim()
    // The two recovery codes are checked before any PIN verification, so they never reach the
    // security manager, the intruder manager or the phone.
    if (trimmed == "*#9999#" || trimmed == "*#0000#") {
        dialedText.value = ""
        showRecoveryDialog.value = true
        return
    }
    // The as? cast yields null when the application object is not a DialerVaultApp, and every
    // intruderManager call below then does nothing through ?.
    val app = context.applicationContext as? DialerVaultApp
    scope.launch {
        // dialedText is cleared only after this call returns, so the typed text stays on the
        // keypad while verification runs.
        val unlockResult = manager.verifyPinWithResult(number)
        // Any result other than UnlockResult.NONE counts as an unlock. The failed-attempt count is
        // reset first, then the text is cleared, and only then does the caller's callback run.
        if (unlockResult != UnlockResult.NONE) {
            app?.intruderManager?.resetFailedAttempts()
            dialedText.value = ""
            onUnlockVault()
        } else {
            // Marks input that looks like a code rather than a phone number. "#12" and "*#12"
            // match, and "123#" matches through its trailing '#'; "*#1" (too short, no trailing
            // '#') and "5551234" do not. Only matches are recorded as failed attempts.
            val isSecretPattern = (trimmed.startsWith("#") && trimmed.length >= 3) ||
                (trimmed.startsWith("*#") && trimmed.length >= 4) ||
                trimmed.endsWith("#")
            if (isSecretPattern) {
                app?.intruderManager?.recordFailedAttempt(trimmed)
            }
            dialedText.value = ""
            // Reached for every input that did not unlock, secret-looking or not, so a wrong code
            // is also handed to makePhoneCall after being recorded.
            makePhoneCall(context, number)
        }
    }
}

/**
 * A three-stage dialog, chosen on each recomposition. With no recovery configured, it only
 * explains how to set recovery up. Otherwise it shows the saved question with answer and email
 * fields until verifyRecoveryAnswer sets isVerified, and then a new-PIN form. The confirm button
 * follows the same three branches, while Cancel and outside taps always call onDismiss.
 */
@Composable
fun RecoverPinDialog(
    securityManager: VaultSecurityManager,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Coroutines started from the Verify and Reset buttons are cancelled if the dialog leaves
    // composition before they finish.
    val scope = rememberCoroutineScope()

    // Starts as false, so until the flow's first value arrives the dialog shows the not-configured
    // message and a Close button.
    val isRecoveryConfigured by securityManager.isRecoveryConfigured.collectAsState(initial = false)
    // Null until the flow emits, or when no question is stored; the question box then shows "No
    // Question".
    val savedQuestion by securityManager.savedSecurityQuestion.collectAsState(initial = null)

    val answerInput = remember { mutableStateOf("") }
    val emailInput = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    // Cleared on every keystroke in any field, and set by the reset checks below or by
    // verifyRecoveryAnswer. It is rendered under whichever stage is showing.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // State to track if identity is verified
    val isVerified = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Recover Secret PIN") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Checked first, so isVerified has no effect while recovery is reported as not
                // configured.
                if (!isRecoveryConfigured) {
                    // If user hasn't configured any question or email
                    Text(
                        text = "No security question or recovery email has been set up yet.\n\nTo set up recovery, open the Vault settings and configure 'Security Question & Recovery'.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else if (!isVerified.value) {
                    // Stage 1: Verification Form
                    Text(
                        text = "Answer your security question and verify your email to reset your secret PIN:",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )

                    // Question Container
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Text(
                            text = savedQuestion ?: "No Question",
                            modifier = Modifier.padding(12.dp),
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }

                    // Input Answer
                    OutlinedTextField(
                        value = answerInput.value,
                        onValueChange = {
                            answerInput.value = it
                            errorMessage.value = null
                        },
                        label = { Text("Your Answer") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )

                    // Input Recovery Email
                    OutlinedTextField(
                        value = emailInput.value,
                        onValueChange = {
                            emailInput.value = it
                            errorMessage.value = null
                        },
                        label = { Text("Your Recovery Email") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true
                    )
                } else {
                    // Stage 2: Set New PIN Form
                    Text(
                        text = "Identity verified! Enter your new 4 to 6 digit secret PIN:",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // A new value is accepted only if it has at most 6 characters, all digits;
                    // otherwise the previous value is kept. Typing "7" after "12345" gives
                    // "123457", but a seventh digit or pasting "12a4" leaves the field unchanged.
                    // The error is cleared even when the input is rejected.
                    OutlinedTextField(
                        value = newPin.value,
                        onValueChange = {
                            if (it.length <= 6 && it.all { char -> char.isDigit() }) {
                                newPin.value = it
                            }
                            errorMessage.value = null
                        },
                        label = { Text("New Secret PIN") },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        prefix = { Icon(Icons.Filled.LockReset, contentDescription = null, modifier = Modifier.size(18.dp)) },
                        suffix = { Text("(4-6)", modifier = Modifier.alpha(0.6f)) }
                    )

                    // Uses the same filter as the new PIN field, so both values can only hold 0 to
                    // 6 digits.
                    OutlinedTextField(
                        value = confirmPin.value,
                        onValueChange = {
                            if (it.length <= 6 && it.all { char -> char.isDigit() }) {
                                confirmPin.value = it
                            }
                            errorMessage.value = null
                        },
                        label = { Text("Confirm New PIN") },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        prefix = { Icon(Icons.Filled.LockReset, contentDescription = null, modifier = Modifier.size(18.dp)) },
                        suffix = { Text("(4-6)", modifier = Modifier.alpha(0.6f)) }
                    )
                }

                // Error message rendering
                errorMessage.value?.let { error ->
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        },
        confirmButton = {
            if (!isRecoveryConfigured) {
                Button(
                    onClick = onDismiss
                ) {
                    Text("Close")
                }
            } else if (!isVerified.value) {
                // Shown in stage 1. Verification runs in a coroutine, so the click returns at once
                // and the stage switches only when isVerified changes.
                Button(
                    onClick = {
                        scope.launch {
                            // Both values are passed as typed, with no trimming at this point.
                            // On a match the dialog switches to the PIN form in place. The
                            // entered answer and email stay in state until the dialog leaves
                            // composition.
                            verifyRecoveryAnswer(securityManager, answerInput, emailInput, isVerified, errorMessage)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3498DB))
                ) {
                    Text("Verify", color = Color.Black)
                }
            } else {
                // The stage 2 checks run synchronously: length first, then match. "123" fails the
                // length check even when confirmed identically, and "1234" against "1243" fails as
                // a mismatch. Only a matching pair of 4 to 6 digits reaches resetPinAndNotify.
                Button(
                    onClick = {
                        val pin = newPin.value.trim()
                        val confirm = confirmPin.value.trim()

                        if (pin.length < 4) {
                            errorMessage.value = "PIN must be at least 4 digits"
                            // return@Button leaves only the onClick lambda, so no coroutine starts
                            // and the dialog stays open showing the error.
                            return@Button
                        }

                        if (pin != confirm) {
                            errorMessage.value = "PINs do not match"
                            return@Button
                        }

                        scope.launch {
                            // onDismiss is handed to resetPinAndNotify instead of being called
                            // here, so closing after a reset is left to that function.
                            resetPinAndNotify(securityManager, pin, context, onDismiss)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = dialerGreen)
                ) {
                    Text("Reset PIN")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel calls onDismiss at every stage, including after verification, and that
                // discards the verified state along with the inputs.
                Text("Cancel")
            }
        }
    )
}
