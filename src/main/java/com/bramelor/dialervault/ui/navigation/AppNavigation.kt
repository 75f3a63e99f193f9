/*
 * Builds the app's navigation graph, which starts on the dialer screen and reaches the vault only
 * through the dialer's unlock callback. Every destination shares the security manager and
 * repositories passed in here. Screens move only through the lambdas they are handed, and each
 * lambda calls navigate or popBackStack on the one controller. The category and item viewer routes
 * carry a string argument, which is read from the back stack entry before the screen gets it.
 */
package com.bramelor.dialervault.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.bramelor.dialervault.DialerVaultApp
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.repository.CallLogRepository
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import com.bramelor.dialervault.ui.dialer.DialerScreen
import com.bramelor.dialervault.ui.vault.CategoryDetailScreen
import com.bramelor.dialervault.ui.vault.IntruderAlertsScreen
import com.bramelor.dialervault.ui.vault.ItemViewerScreen
import com.bramelor.dialervault.ui.vault.RecycleBinScreen
import com.bramelor.dialervault.ui.vault.ShareAppScreen
import com.bramelor.dialervault.ui.vault.VaultHomeScreen

@Composable
fun AppNavigation(
    navController: NavHostController,
    securityManager: VaultSecurityManager,
    vaultRepository: VaultRepository,
    callLogRepository: CallLogRepository,
    modifier: Modifier = Modifier
) {
    NavHost(
        navController = navController,
        startDestination = Screen.Dialer.route,
        modifier = modifier
    ) {
        composable(Screen.Dialer.route) {
            // Unlocking pushes the vault home screen on top of the dialer, so the dialer stays on
            // the back stack beneath all vault screens.
            DialerScreen(
                onUnlockVault = {
                    navController.navigate(Screen.VaultHome.route)
                },
                securityManager = securityManager,
                callLogRepository = callLogRepository
            )
        }

        composable(Screen.VaultHome.route) {
            // On exit, the decoy-session flag on the shared security manager is cleared first.
            // Popping to the dialer with inclusive = false then removes every vault screen above
            // it but keeps the dialer itself.
            VaultHomeScreen(
                vaultRepository = vaultRepository,
                securityManager = securityManager,
                onCategoryClick = { mediaType ->
                    navController.navigate(Screen.Category.createRoute(mediaType.name))
                },
                onRecycleBinClick = {
                    navController.navigate(Screen.RecycleBin.route)
                },
                onIntruderAlertsClick = {
                    navController.navigate(Screen.IntruderAlerts.route)
                },
                onShareAppClick = {
                    navController.navigate(Screen.ShareApp.route)
                },
                onExitVault = {
                    securityManager.isDecoySession = false
                    navController.popBackStack(Screen.Dialer.route, inclusive = false)
                }
            )
        }

        composable(Screen.IntruderAlerts.route) {
            val context = LocalContext.current
            // The cast assumes the application object is a DialerVaultApp; any other Application
            // class makes it throw ClassCastException. The intruder manager comes from the app
            // object, not from this function's parameters.
            val app = context.applicationContext as DialerVaultApp
            IntruderAlertsScreen(
                intruderManager = app.intruderManager,
                onBack = { navController.popBackStack() }
            )
        }

        composable(Screen.ShareApp.route) {
            ShareAppScreen(onBack = { navController.popBackStack() })
        }

        composable(
            route = Screen.Category.route,
            arguments = listOf(navArgument("categoryName") {
                // The argument is the enum's name. For example, createRoute(MediaType.PHOTO.name)
                // puts "PHOTO" in the route, and valueOf below maps it back to PHOTO. A missing
                // argument also ends up as PHOTO.
                type = NavType.StringType
            })
        ) { backStackEntry ->
            val categoryName = backStackEntry.arguments?.getString("categoryName") ?: MediaType.PHOTO.name
            // Unknown category names fall back to photos
            val mediaType = try { MediaType.valueOf(categoryName) } catch (e: Exception) { MediaType.PHOTO }
            CategoryDetailScreen(
                category = mediaType,
                vaultRepository = vaultRepository,
                securityManager = securityManager,
                onBack = { navController.popBackStack() },
                onViewItem = { item -> navController.navigate(Screen.ItemViewer.createRoute(item.id)) }
            )
        }

        composable(Screen.RecycleBin.route) {
            RecycleBinScreen(
                vaultRepository = vaultRepository,
                securityManager = securityManager,
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            route = Screen.ItemViewer.route,
            arguments = listOf(navArgument("itemId") {
                // The item id travels as a string. If the argument is absent, an empty string is
                // passed on to ItemViewerScreen unchanged.
                type = NavType.StringType
            })
        ) { backStackEntry ->
            val itemId = backStackEntry.arguments?.getString("itemId") ?: ""
            // onNavigateLogin pops one entry, just like onBack, so it returns to the previous
            // screen rather than opening a separate route.
            ItemViewerScreen(
                itemId = itemId,
                vaultRepository = vaultRepository,
                onBack = { navController.popBackStack() },
                onNavigateLogin = { navController.popBackStack() }
            )
        }
    }
}
