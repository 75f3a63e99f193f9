/*
 * Builds the vault home as a two-column grid: a full-width storage summary, one card per media
 * category, then full-width rows for the recycle bin, cloud backup status, intruder alerts and
 * sharing. Category counts, sizes and the trash count come from the repository inside a
 * LaunchedEffect. Local bytes, backup stats, server status and the item list live in state holders
 * that are passed by reference to the cloud sheet and the upgrade dialog, so the home redraws with
 * the results of their work. Plan flag and cloud bytes are collected from the security manager's
 * flows, and the settings, upgrade and cloud overlays are opened by boolean states set from taps.
 */
package com.bramelor.dialervault.ui.vault

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultBackupStats
import com.bramelor.dialervault.data.repository.VaultRepository
import com.bramelor.dialervault.data.security.VaultSecurityManager
import com.bramelor.dialervault.ui.theme.categoryTrashColor
import com.bramelor.dialervault.ui.theme.dialerGreen
import com.bramelor.dialervault.ui.vault.dialogs.CloudBackupSheet
import com.bramelor.dialervault.ui.vault.dialogs.UpgradeStorageDialog
import com.bramelor.dialervault.ui.vault.dialogs.VaultSettingsDialog
import com.bramelor.dialervault.ui.vault.dialogs.createCloudBackupManager
import com.bramelor.dialervault.ui.vault.dialogs.refreshData

/**
 * Vault home: storage summary, one card per category, recycle bin, cloud backup status and the
 * entries for intruder alerts and sharing. The decoy vault shows every count at zero.
 */
@Composable
fun VaultHomeScreen(
    vaultRepository: VaultRepository,
    securityManager: VaultSecurityManager,
    onCategoryClick: (MediaType) -> Unit,
    onRecycleBinClick: () -> Unit,
    onIntruderAlertsClick: () -> Unit,
    onShareAppClick: () -> Unit,
    onExitVault: () -> Unit
) {
    // Read during composition because the cloud manager built for the health check below needs an
    // Android context.
    val context = LocalContext.current
    // Tied to this screen's composition: the upgrade dialog and cloud sheet launch their work
    // here, so that work outlives those overlays but is cancelled when the home leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Built only on the first composition; the order of this list sets the order of the category
    // cards, and the same list is handed to the storage summary item.
    val categories = remember {
        listOf(
            CategoryCardItem(MediaType.PHOTO, MediaType.PHOTO.displayName, Icons.Filled.Image, Color(0xFF3B82F6)),
            CategoryCardItem(MediaType.VIDEO, MediaType.VIDEO.displayName, Icons.Filled.Movie, Color(0xFFA855F7)),
            CategoryCardItem(MediaType.AUDIO, MediaType.AUDIO.displayName, Icons.Filled.Audiotrack, Color(0xFFEC4899)),
            CategoryCardItem(MediaType.DOCUMENT, MediaType.DOCUMENT.displayName, Icons.Filled.Description, Color(0xFFF59E0B)),
            CategoryCardItem(MediaType.ARCHIVE, MediaType.ARCHIVE.displayName, Icons.Filled.FolderZip, Color(0xFF14B8A6))
        )
    }
    // Per-category item counts; a type absent from the map shows 0 on its card, and the storage
    // header sums the values, so an empty map gives 0 items.
    var categoryCounts by remember { mutableStateOf<Map<MediaType, Int>>(emptyMap()) }
    // Per-category byte totals, read with the same absent-means-zero rule as the counts.
    var categorySizes by remember { mutableStateOf<Map<MediaType, Long>>(emptyMap()) }
    // Starts at zero and is only set by a non-decoy load.
    var trashedCount by remember { mutableIntStateOf(0) }
    // Kept as holder objects instead of delegated values because refreshData, the upgrade dialog
    // and the cloud sheet receive these holders and write into them directly.
    val vaultLocalBytes = remember { mutableLongStateOf(0L) }
    val backupStats = remember { mutableStateOf(VaultBackupStats()) }
    val allItems = remember { mutableStateOf<List<VaultItem>>(emptyList()) }
    // Null while the health check is pending; the Boolean picks the status colour and the String
    // is the text shown.
    val serverStatus = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val showSettings = remember { mutableStateOf(false) }
    val showUpgradeDialog = remember { mutableStateOf(false) }
    val showCloudSheet = remember { mutableStateOf(false) }
    // Collected with initial values, so until the flows emit the cloud card shows zero bytes
    // against the free quota.
    val cloudUsed by securityManager.cloudStorageUsedBytes.collectAsState(initial = 0L)
    val isLifetime100GB by securityManager.isLifetime100GB.collectAsState(initial = false)

    // Keyed on allItems, so the counts reload after a cloud backup or restore refreshes the items.
    // A decoy session loads nothing and clears what a refresh brought in: every count stays zero.
    LaunchedEffect(allItems.value) {
        // If a refresh had filled allItems, setting it empty changes the key once; the effect then
        // runs again, finds the list already empty, writes an equal value and settles.
        if (securityManager.isDecoySession) {
            vaultLocalBytes.longValue = 0L
            backupStats.value = VaultBackupStats()
            allItems.value = emptyList()
            return@LaunchedEffect
        }
        // Three sequential suspend reads; each assignment can redraw the cards on its own, so
        // counts may appear before sizes.
        categoryCounts = vaultRepository.getCategoryCounts()
        categorySizes = vaultRepository.getCategorySizes()
        trashedCount = vaultRepository.getTrashedCount()
        // Launched as a child of this effect, so a restart of the effect cancels a reload still in
        // progress; when the reload writes a list that compares unequal to the current one, the
        // key changes and the counts above are read again.
        refreshData(this, vaultRepository, vaultLocalBytes, backupStats, allItems)
    }
    // Runs once each time the screen enters composition; the cloud sheet runs the same check into
    // the same holder, so the later result wins on the card.
    LaunchedEffect(Unit) {
        serverStatus.value = createCloudBackupManager(context, vaultRepository, securityManager).checkServerHealth()
    }

    // The padding the Scaffold passes in is applied to the grid, keeping the first row below the
    // app bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Vault", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = { showSettings.value = true }) {
                        Icon(Icons.Filled.Settings, contentDescription = "Settings")
                    }
                    TextButton(onClick = onExitVault) {
                        // Decorative icon; the Exit text beside it already names the action for
                        // accessibility.
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
                        Text("Exit", modifier = Modifier.padding(start = 6.dp))
                    }
                }
            )
        }
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // In this fixed two-column grid maxLineSpan is 2, so each item given this span takes a
            // whole row.
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The total size comes from the local byte count written by refreshData, while the
                // item total is the sum of the per-category counts, so the two figures come from
                // separate repository queries.
                VaultHomeCategoryGridItem(
                    categories = categories,
                    totalVaultSize = vaultLocalBytes.longValue,
                    totalItemsCount = categoryCounts.values.sum(),
                    categorySizes = categorySizes
                )
            }
            // One card per category in two columns: five categories fill rows of two, two and one,
            // with the last card on the left.
            items(categories) { cat ->
                Card(
                    onClick = CategoryOpenAction(onCategoryClick, cat),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(cat.icon, contentDescription = null, tint = cat.color, modifier = Modifier.size(32.dp))
                        Text(cat.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                        // CategoryCountText returns a composable that is invoked at once; a
                        // category missing from the counts passes 0.
                        CategoryCountText(categoryCounts[cat.mediaType] ?: 0, cat)()
                    }
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Receives the trash count from getTrashedCount, which stays 0 in a decoy session.
                RecycleBinItem(onOpenRecycleBin = onRecycleBinClick, trashedCount = trashedCount)
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The decoy check is made here because cloudUsed comes straight from the security
                // manager's flow, which the decoy branch of the effect does not reset.
                CloudUploadsStatusItem(
                    backupStats = backupStats.value,
                    cloudQuotaUsed = if (securityManager.isDecoySession) 0L else cloudUsed,
                    isLifetime100GB = isLifetime100GB,
                    serverStatus = serverStatus.value,
                    onShowCloudBackupSheet = { showCloudSheet.value = true }
                )
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                VaultHomeEntry(Icons.Filled.Warning, "Intruder Alerts", onIntruderAlertsClick)
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                VaultHomeEntry(Icons.Filled.Share, "Share App", onShareAppClick)
            }
        }
    }

    // On this path only one of settings and upgrade is open at a time: the upgrade callback closes
    // settings before opening the upgrade dialog.
    if (showSettings.value) {
        VaultSettingsDialog(
            securityManager = securityManager,
            onDismiss = { showSettings.value = false },
            onUpgradeClick = {
                showSettings.value = false
                showUpgradeDialog.value = true
            }
        )
    }
    if (showUpgradeDialog.value) {
        // Receives its own visibility holder so it can close itself, plus the three holders
        // refreshData writes.
        UpgradeStorageDialog(securityManager, showUpgradeDialog, scope, vaultRepository, vaultLocalBytes, backupStats, allItems)
    }
    if (showCloudSheet.value) {
        // serverStatus goes in as the holder, so a health check run by the sheet also updates the
        // status line on the home card.
        CloudBackupSheet(
            securityManager = securityManager,
            repository = vaultRepository,
            scope = scope,
            serverStatus = serverStatus,
            vaultLocalBytes = vaultLocalBytes,
            backupStats = backupStats,
            allItems = allItems,
            onDismiss = { showCloudSheet.value = false }
        )
    }
}

/** One full-width row of the home that opens another screen. */
@Composable
private fun VaultHomeEntry(icon: ImageVector, title: String, onClick: () -> Unit) {
    Card(onClick = onClick, shape = RoundedCornerShape(18.dp)) {
        // Transparent list colours let the enclosing card's surface colour show through.
        ListItem(
            headlineContent = { Text(title, fontWeight = FontWeight.Medium) },
            leadingContent = { Icon(icon, contentDescription = null) },
            trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
    }
}

/** Storage card body: total size and item count, then the size of each category. */
@Composable
internal fun VaultHomeCategoryCardsContent(
    categories: List<CategoryCardItem>,
    totalVaultSize: Long,
    totalItemsCount: Int,
    categorySizes: Map<MediaType, Long>
) {
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Vault Storage", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.Bottom) {
            // Formatter.formatFileSize turns the byte count into a localized size string with
            // units.
            Text(
                Formatter.formatFileSize(context, totalVaultSize),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = dialerGreen
            )
            // The weighted spacer pushes the item count to the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text("$totalItemsCount items", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        for (cat in categories) {
            // A category with no entry in the sizes map is drawn as 0 bytes with an empty bar.
            val size = categorySizes[cat.mediaType] ?: 0L
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(cat.icon, contentDescription = null, tint = cat.color, modifier = Modifier.size(18.dp))
                Text(cat.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                Text(Formatter.formatFileSize(context, size), style = MaterialTheme.typography.bodySmall)
            }
            // Each bar shows the category's share of the total: 300 MB of photos in a 1.2 GB vault
            // gives 0.25. A total of 0 gives an empty bar instead of a division by zero.
            LinearProgressIndicator(
                progress = { if (totalVaultSize > 0) size.toFloat() / totalVaultSize else 0f },
                modifier = Modifier.fillMaxWidth(),
                color = cat.color
            )
        }
    }
}

/** Recycle bin card body: title, hint and the trash counter. */
@Composable
internal fun RecycleBinCardContent(trashedCount: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(Icons.Filled.Delete, contentDescription = null, tint = categoryTrashColor, modifier = Modifier.size(32.dp))
        // The weighted column takes the free width, which keeps the counter at the right end of
        // the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("Recycle Bin", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text("Deleted items stay here until emptied", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // RecycleBinCountText returns a composable that is invoked at once with the count.
        RecycleBinCountText(trashedCount)()
    }
}

/**
 * Cloud card: server status, backed-up and pending files with their sizes, and the quota used of
 * 1 GB (100 GB on the lifetime plan). A tap opens the cloud backup sheet.
 */
@Composable
internal fun CloudUploadsStatusCard(
    backupStats: VaultBackupStats,
    cloudQuotaUsed: Long,
    isLifetime100GB: Boolean,
    serverStatus: Pair<Boolean, String>?,
    onShowCloudBackupSheet: () -> Unit
) {
    val context = LocalContext.current
    // The byte quota comes from the security manager's constants, while the label at the bottom
    // spells out the plan sizes as fixed text.
    val quota = if (isLifetime100GB) VaultSecurityManager.LIFETIME_TIER_BYTES else VaultSecurityManager.FREE_TIER_BYTES
    Card(
        onClick = onShowCloudBackupSheet,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(Icons.Filled.Cloud, contentDescription = null, tint = Color(0xFF38BDF8))
                Text("Cloud Backup", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // A null serverStatus means the health check has not returned yet, so a neutral
                // Checking text and colour are shown.
                Text(
                    serverStatus?.second ?: "Checking server...",
                    style = MaterialTheme.typography.labelSmall,
                    color = when (serverStatus?.first) {
                        true -> dialerGreen
                        false -> MaterialTheme.colorScheme.error
                        null -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
            Text(
                "Backed up: ${backupStats.backedUpItems} files (${Formatter.formatFileSize(context, backupStats.backedUpBytes)})",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "Pending: ${backupStats.pendingItems} files (${Formatter.formatFileSize(context, backupStats.pendingBytes)})",
                style = MaterialTheme.typography.bodySmall
            )
            // Used bytes over quota, clamped to the bar's range: half the quota used gives 0.5,
            // and anything above the quota keeps the bar full.
            LinearProgressIndicator(
                progress = { (cloudQuotaUsed.toFloat() / quota).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                "${Formatter.formatFileSize(context, cloudQuotaUsed)} of ${if (isLifetime100GB) "100 GB" else "1 GB"} used",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
