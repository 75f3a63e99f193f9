/*
 * Each destination is named by a route string. For Category and ItemViewer the route is a pattern
 * with a placeholder, and `createRoute` fills it in: `createRoute("PHOTO")` gives
 * `"category/PHOTO"`.
 */
package com.bramelor.dialervault.ui.navigation

/** The app's navigation routes; Category and ItemViewer carry one path argument each. */
sealed class Screen(val route: String) {
    data object Dialer : Screen("dialer")
    data object VaultHome : Screen("vault_home")
    data object Category : Screen("category/{categoryName}") {
        fun createRoute(categoryName: String) = "category/$categoryName"
    }
    data object RecycleBin : Screen("recycle_bin")
    data object IntruderAlerts : Screen("intruder_alerts")
    data object ShareApp : Screen("share_app")
    data object ItemViewer : Screen("item_viewer/{itemId}") {
        fun createRoute(itemId: String) = "item_viewer/$itemId"
    }
}
