package com.bramelor.dialervault

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.bramelor.dialervault.data.security.PanicGestureManager
import com.bramelor.dialervault.ui.components.AppPermissionRequester
import com.bramelor.dialervault.ui.components.AppUpdateDialog
import com.bramelor.dialervault.ui.navigation.AppNavigation
import com.bramelor.dialervault.ui.navigation.Screen
import com.bramelor.dialervault.ui.theme.DialerVaultTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    
    private var isVaultActive = false
    private var navController: NavController? = null
    private var panicGestureManager: PanicGestureManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Default: allow screenshots. We disable when entering vault.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val app = application as DialerVaultApp
        
        lifecycleScope.launch {
            app.updateManager.checkForUpdates()
        }
        
        setContent {
            val systemDark = isSystemInDarkTheme()
            // Null until the stored preference emits, or when the user has set none, so the system
            // theme applies.
            val userDarkMode by app.securityManager.isDarkMode.collectAsState(initial = null)
            val darkTheme = userDarkMode ?: systemDark
            DialerVaultTheme(darkTheme) {
                // Global: Request permissions at startup
                AppPermissionRequester()

                AppUpdateDialog(app.updateManager)

                val navController = rememberNavController()
                this@MainActivity.navController = navController
                
                // Keyed on the nav controller, so the panic manager and listener are rebuilt if it
                // changes and torn down with the composition.
                DisposableEffect(navController) {
                    // Panic gesture returns to dialer
                    // In front, the dialer shows at once, so screenshots are allowed again as on
                    // any other way out of the vault.
                    panicGestureManager = PanicGestureManager(this@MainActivity) {
                        lockVaultToDialer()
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                    val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
                        val route = destination.route
                        // Any route other than the dialer counts as the vault; a null route counts
                        // as outside it.
                        val isVault = route != null && route != Screen.Dialer.route
                        // False when lockVaultToDialer brought the dialer back: it leaves the flag set.
                        val leftVault = isVaultActive
                        isVaultActive = isVault
                        if (isVault) {
                            // Block screenshots and recents preview in vault
                            window.setFlags(
                                WindowManager.LayoutParams.FLAG_SECURE,
                                WindowManager.LayoutParams.FLAG_SECURE
                            )
                            panicGestureManager?.startListening()
                        } else if (leftVault) {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                            panicGestureManager?.stopListening()
                        }
                    }
                    navController.addOnDestinationChangedListener(listener)
                    
                    onDispose {
                        navController.removeOnDestinationChangedListener(listener)
                        panicGestureManager?.stopListening()
                        panicGestureManager = null
                        this@MainActivity.navController = null
                    }
                }
                
                AppNavigation(
                    navController = navController,
                    securityManager = app.securityManager,
                    vaultRepository = app.vaultRepository,
                    callLogRepository = app.callLogRepository
                )
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val app = application as? DialerVaultApp
        // Leaving while isLaunchingExternalIntent is set keeps the vault open; any other exit
        // locks it.
        if (isVaultActive && !(app?.securityManager?.isLaunchingExternalIntent ?: false)) {
            lockVaultToDialer()
        }
    }

    override fun onStop() {
        super.onStop()
        // The listener is restarted by the destination listener on entering a vault route, or by
        // onResume on the return from an external launch.
        panicGestureManager?.stopListening()
        val app = application as? DialerVaultApp
        if (isVaultActive && !(app?.securityManager?.isLaunchingExternalIntent ?: false)) {
            lockVaultToDialer()
        }
    }

    override fun onResume() {
        super.onResume()
        val app = application as? DialerVaultApp
        // A return from that external launch clears the flag once; any other resume inside the
        // vault locks back to the dialer.
        if (app?.securityManager?.isLaunchingExternalIntent ?: false) {
            app?.securityManager?.isLaunchingExternalIntent = false
            if (isVaultActive) panicGestureManager?.startListening()
        } else if (isVaultActive) {
            lockVaultToDialer()
        }
        // Back in front outside the vault: the flag a lock left set is cleared.
        if (!isVaultActive) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onPause() {
        super.onPause()
        panicGestureManager?.stopListening()
    }

    /**
     * LOCKDOWN: Immediately returns to the decoy Dialer. Screenshot protection stays until the app is
     * in front again (onResume, or the panic handler), as the window still shows the vault until the
     * dialer is drawn, and the recents snapshot is taken on the way out.
     * Used when user leaves hint, stops, resumes, or triggers panic gesture.
     */
    private fun lockVaultToDialer() {
        // Makes repeated calls from the several lifecycle paths harmless.
        if (!isVaultActive) return
        val app = application as? DialerVaultApp
        app?.securityManager?.isDecoySession = false
        isVaultActive = false
        panicGestureManager?.stopListening()
        runOnUiThread {
            try {
                // Inclusive false keeps the dialer entry on the stack; a failed pop is ignored so
                // locking never crashes.
                navController?.popBackStack(Screen.Dialer.route, false)
            } catch (_: Exception) { }
        }
    }
}
