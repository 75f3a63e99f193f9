/*
 * Shows the vault items of one media type full screen, one page at a time, and lets the user zoom
 * photos, open media in another app, move an item to the Recycle Bin, unhide it or see its
 * details. ItemViewerScreen first finds the opened item among the non-trashed items, then loads
 * every item of the same media type, newest first, and only after that builds the pager, so the
 * start page is known when the pager is created. The screen owns the item list, the zoom flag, the
 * dialog flags and the busy flag. It passes them to the pages and bars, and the dialogs at the end
 * act on whichever item the pager currently shows. Decrypted data leaves the app only through
 * openWithViewer, which sets a flag on the app's security manager before it starts the other
 * activity.
 */
package com.bramelor.dialervault.ui.vault

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.bramelor.dialervault.DialerVaultApp
import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.data.model.VaultItem
import com.bramelor.dialervault.data.repository.VaultRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-screen viewer: pages through the items of the opened item's category, newest first,
 * starting at the opened item. A tap hides and shows the bars.
 */
@Composable
fun ItemViewerScreen(
    itemId: String,
    vaultRepository: VaultRepository,
    onBack: () -> Unit,
    onNavigateLogin: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = vaultRepository
    // The one list that the pager, the bars and the delete and unhide paths all read. Removing an
    // entry here is what shrinks the pager, because the pager's page count lambda reads this
    // list's size.
    val itemsList = remember { mutableStateOf<List<VaultItem>>(emptyList()) }
    // Index of the opened item within itemsList. It is read once, as the pager's initial page, so
    // it has to be set before isLoaded turns true.
    val startPage = remember { mutableIntStateOf(0) }
    val isLoaded = remember { mutableStateOf(false) }
    val isNotFound = remember { mutableStateOf(false) }

    // Keyed on itemId, so opening a different item runs the lookup again. Only the id is known at
    // first, so the item is looked up among all non-trashed items to learn its media type, and
    // getItemsByCategory then supplies the pages.
    LaunchedEffect(itemId) {
        val opened = repository.getAllNonTrashedItems().firstOrNull { it.id == itemId }
        if (opened == null) {
            isNotFound.value = true
        } else {
            val items = repository.getItemsByCategory(opened.mediaType).sortedByDescending { it.importedAt }
            itemsList.value = items
            // indexOfFirst gives -1 if the category list lacks the opened item, and
            // coerceAtLeast(0) then starts at the newest item. Example: items sorted as [c, b, a]
            // by importedAt with itemId b give page 1.
            startPage.intValue = items.indexOfFirst { it.id == itemId }.coerceAtLeast(0)
        }
        // Set on both branches, so the spinner always gives way, either to the pager or to the not
        // found message.
        isLoaded.value = true
    }

    // Early return: nothing below runs until loading has finished, rememberPagerState included, so
    // the pager is created with the final start page.
    if (!isLoaded.value || isNotFound.value) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            if (!isLoaded.value) {
                CircularProgressIndicator(color = Color.White)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Item not found", color = Color.White, style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = onBack) { Text("Back") }
                }
            }
        }
        return
    }

    // initialPage only counts when the pager state is first created, so later changes to startPage
    // would not move the pager. The page count lambda reads itemsList on each pass, so a removal
    // shrinks the pager.
    val pagerState = rememberPagerState(initialPage = startPage.intValue) { itemsList.value.size }
    // getOrNull covers the moment after a removal and before scrollToPage settles, when
    // currentPage can point past the end of the list. The bars and dialogs then get null.
    val currentItem = itemsList.value.getOrNull(pagerState.currentPage)
    val showBars = remember { mutableStateOf(true) }
    // One zoom flag shared by every page. Only the page that is current applies it, and the effect
    // below clears it on each page change.
    val isCurrentZoomed = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showUnhideDialog = remember { mutableStateOf(false) }
    val showDetailsSheet = remember { mutableStateOf(false) }
    val isOperating = remember { mutableStateOf(false) }
    // Clears zoom on each page change, so the next photo opens unzoomed and swiping works again.
    LaunchedEffect(pagerState.currentPage) { isCurrentZoomed.value = false }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Swiping is off while zoomed, so a drag pans the photo instead of turning the page. Pages
        // are keyed by item id, so a page keeps its remembered bitmap when items before it are
        // removed.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !isCurrentZoomed.value,
            key = { page -> itemsList.value[page].id }
        ) { page ->
            val item = itemsList.value.getOrNull(page) ?: return@HorizontalPager
            ItemViewerPage(
                item = item,
                repository = repository,
                scope = scope,
                isZoomed = isCurrentZoomed,
                isCurrent = page == pagerState.currentPage,
                onToggleBars = { showBars.value = !showBars.value }
            )
        }
        AnimatedVisibility(
            visible = showBars.value,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            ItemViewerTopBarContent(pagerState, currentItem, itemsList, onBack, isCurrentZoomed)
        }
        AnimatedVisibility(
            visible = showBars.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            ItemViewerBottomBarContent(currentItem, scope, repository, context, showDeleteDialog, showUnhideDialog, showDetailsSheet)
        }
        // Spinner drawn over the pager while isOperating is true. Of the code here, only
        // unhideAndRestore is given isOperating.
        if (isOperating.value) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
        }
    }

    // Both checks are needed: currentItem can become null after a removal while the flag is still
    // set.
    if (showUnhideDialog.value && currentItem != null) {
        AlertDialog(
            onDismissRequest = { showUnhideDialog.value = false },
            title = { Text("Unhide file?") },
            text = { Text("\"${currentItem.fileName}\" will be restored to public storage and removed from the vault.") },
            confirmButton = {
                TextButton(onClick = {
                    showUnhideDialog.value = false
                    scope.launch { unhideAndRestore(repository, currentItem, context, onBack, pagerState, isOperating, itemsList) }
                }) { Text("Restore") }
            },
            dismissButton = { TextButton(onClick = { showUnhideDialog.value = false }) { Text("Cancel") } }
        )
    }

    // The delete path moves the item to trash, then drops it from itemsList in place instead of
    // reloading the category.
    if (showDeleteDialog.value && currentItem != null) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("Move to Recycle Bin?") },
            text = { Text("\"${currentItem.fileName}\" will be moved to the Recycle Bin.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = false
                    scope.launch {
                        // Awaited before the list changes, so the page only goes away after the
                        // repository call has returned.
                        repository.moveToTrash(currentItem)
                        // Filters by the id of the captured currentItem, the item the dialog
                        // named, not by whatever page is current when the coroutine resumes.
                        val remaining = itemsList.value.filter { it.id != currentItem.id }
                        // Assigning the shorter list shrinks the pager, and the scroll below
                        // brings currentPage back into range. Example: deleting page 2 of 3 leaves
                        // 2 items, and coerceIn(0, 1) moves the pager to page 1. Deleting the only
                        // item leaves none, and the screen closes.
                        itemsList.value = remaining
                        Toast.makeText(context, "Moved to Recycle Bin", Toast.LENGTH_SHORT).show()
                        // The same pager rule as unhideAndRestore: close when none are left.
                        if (remaining.isEmpty()) onBack()
                        else pagerState.scrollToPage(pagerState.currentPage.coerceIn(0, remaining.size - 1))
                    }
                }) { Text("Move to Recycle Bin") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("Cancel") } }
        )
    }

    // The details sheet reads currentItem, so it always describes the page in view.
    if (showDetailsSheet.value && currentItem != null) {
        ModalBottomSheet(onDismissRequest = { showDetailsSheet.value = false }) {
            Column(
                modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("File details", style = MaterialTheme.typography.titleLarge)
                ItemDetailRow("Name", currentItem.fileName)
                ItemDetailRow("Type", "${currentItem.mediaType.displayName} (${currentItem.mimeType})")
                ItemDetailRow("Size", currentItem.formattedSize)
                // The pattern uses the device locale for month names and AM/PM. Date reads
                // importedAt as epoch milliseconds.
                ItemDetailRow(
                    "Date imported",
                    SimpleDateFormat("MMM dd, yyyy • hh:mm a", Locale.getDefault()).format(Date(currentItem.importedAt))
                )
                // Items with no album name show the repository's default album name.
                ItemDetailRow("Album", currentItem.albumName ?: VaultRepository.DEFAULT_ALBUM_NAME)
                ItemDetailRow("Backup", if (currentItem.isBackedUp) "Backed up" else "Not backed up")
            }
        }
    }
}

/**
 * One page: a photo decrypted into an image (zoomable), a play button for video and audio, and
 * for any other file its type label, name and an "Open" button.
 */
@Composable
private fun ItemViewerPage(
    item: VaultItem,
    repository: VaultRepository,
    scope: CoroutineScope,
    isZoomed: MutableState<Boolean>,
    isCurrent: Boolean,
    onToggleBars: () -> Unit
) {
    val context = LocalContext.current
    Box(
        modifier = Modifier.fillMaxSize().pointerInput(item.id, isCurrent) {
            detectTapGestures(
                onTap = { onToggleBars() },
                onDoubleTap = { if (isCurrent && item.mediaType == MediaType.PHOTO) isZoomed.value = !isZoomed.value }
            )
        },
        contentAlignment = Alignment.Center
    ) {
        when (item.mediaType) {
            MediaType.PHOTO -> {
                // Keyed on the item id, so a page slot reused for another item starts again with
                // no bitmap and no failure.
                val bitmap = remember(item.id) { mutableStateOf<ImageBitmap?>(null) }
                val failed = remember(item.id) { mutableStateOf(false) }
                // The repository decrypts the file, and the image decoding runs on
                // Dispatchers.Default. A null from either step (no bytes, or bytes BitmapFactory
                // cannot decode) shows the failure text instead of an endless spinner.
                LaunchedEffect(item.id) {
                    val bytes = repository.getDecryptedBytes(item)
                    val decoded = bytes?.let { withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                    if (decoded == null) failed.value = true else bitmap.value = decoded.asImageBitmap()
                }
                val image = bitmap.value
                when {
                    failed.value -> Text("Unable to open this file", color = Color.White)
                    image == null -> CircularProgressIndicator(color = Color.White)
                    else -> {
                        // The shared flag is ANDed with isCurrent, so only the page in view is
                        // drawn zoomed.
                        val zoomed = isCurrent && isZoomed.value
                        // Also keyed on zoomed, so the pan offset goes back to zero each time zoom
                        // is switched on or off.
                        val offset = remember(item.id, zoomed) { mutableStateOf(Offset.Zero) }
                        Image(
                            bitmap = image,
                            contentDescription = item.fileName,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .fillMaxSize()
                                .pointerInput(zoomed) {
                                    // Drags are only tracked while zoomed. Each change is
                                    // consumed, so the same drag is not handled again elsewhere.
                                    if (zoomed) detectDragGestures { change, drag ->
                                        change.consume()
                                        offset.value += drag
                                    }
                                }
                                .graphicsLayer {
                                    // Scales 2.5 times about the layer's centre when zoomed. The
                                    // translation is the summed drag in pixels, which is zero when
                                    // unzoomed because the offset resets.
                                    val scale = if (zoomed) 2.5f else 1f
                                    scaleX = scale
                                    scaleY = scale
                                    translationX = offset.value.x
                                    translationY = offset.value.y
                                }
                        )
                    }
                }
            }
            // Video and audio are not played in place. The play button has the repository write a
            // decrypted temp file and hands that file to another app through a FileProvider
            // content URI.
            MediaType.VIDEO, MediaType.AUDIO -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = if (item.mediaType == MediaType.VIDEO) Icons.Filled.Movie else Icons.Filled.Audiotrack,
                    contentDescription = null,
                    modifier = Modifier.size(96.dp),
                    tint = Color.White.copy(alpha = 0.6f)
                )
                Text(item.fileName, color = Color.White, textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp))
                IconButton(
                    onClick = {
                        scope.launch {
                            // A null file only shows a toast and starts no activity. The authority
                            // packageName + ".provider" has to match the app's declared
                            // FileProvider, or getUriForFile throws.
                            val file = repository.getDecryptedTempFile(item)
                            if (file == null) Toast.makeText(context, "Unable to open this file", Toast.LENGTH_SHORT).show()
                            else openWithViewer(context, FileProvider.getUriForFile(context, context.packageName + ".provider", file), item.mimeType)
                        }
                    },
                    modifier = Modifier.size(80.dp)
                ) {
                    Icon(Icons.Filled.PlayCircle, contentDescription = "Play", modifier = Modifier.size(72.dp), tint = Color.White)
                }
            }
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Color.White.copy(alpha = 0.2f))) {
                    // ItemViewerScreenMediaTypeLabel(item) returns a composable lambda, and the
                    // trailing () calls it here.
                    ItemViewerScreenMediaTypeLabel(item)()
                }
                Text(item.fileName, color = Color.White, textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp))
                Button(onClick = {
                    scope.launch {
                        // Other files are opened through the repository's shareable URI instead of
                        // a temp file. A null URI gets the same toast as media.
                        val uri = repository.getShareableUri(item)
                        if (uri == null) Toast.makeText(context, "Unable to open this file", Toast.LENGTH_SHORT).show()
                        else openWithViewer(context, uri, item.mimeType)
                    }
                }) { Text("Open") }
            }
        }
    }
}

/**
 * Opens the decrypted copy in another app; the vault stays unlocked while that app is in front.
 */
private fun openWithViewer(context: Context, uri: Uri, mimeType: String) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType.ifEmpty { "*/*" })
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The cast requires the application object to be a DialerVaultApp.
    val securityManager = (context.applicationContext as DialerVaultApp).securityManager
    // Set before startActivity, so it is already true as the other app comes to the front. This
    // function clears it only when no app can handle the intent.
    securityManager.isLaunchingExternalIntent = true
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        securityManager.isLaunchingExternalIntent = false
        Toast.makeText(context, "No app found to open this file", Toast.LENGTH_SHORT).show()
    }
}

/**
 * The label sits in a fixed 120 dp column, so the values of all detail rows line up.
 */
@Composable
private fun ItemDetailRow(label: String, value: String) {
    Row {
        Text(label, modifier = Modifier.width(120.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}
