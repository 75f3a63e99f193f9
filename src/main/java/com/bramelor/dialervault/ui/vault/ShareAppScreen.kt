/*
 * Shows a QR code of the app's download page for another person to scan. The address comes from
 * the app's update manager. generateQrCode turns it into a black and white bitmap on a background
 * dispatcher, and the two states it fills, the bitmap and isGenerating, are read by
 * QrCodeCardContent inside the card.
 */
package com.bramelor.dialervault.ui.vault

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.DialerVaultApp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A QR code of the app's download page, the same address the update dialog opens. */
@Composable
fun ShareAppScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The cast requires the application to be a DialerVaultApp. The link is the effect's key, so a
    // different link would be encoded again.
    val link = (context.applicationContext as DialerVaultApp).updateManager.downloadPageUrl
    val isGenerating = remember { mutableStateOf(true) }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }

    // Encoding runs off the main thread; QrCodeCardContent shows its spinner until it ends.
    LaunchedEffect(link) {
        // 512 is the requested width and height in pixels, passed as the size argument.
        qrBitmap.value = withContext(Dispatchers.Default) { generateQrCode(link, 512) }
        // Cleared only after the bitmap is stored, so the card never sees generation finished with
        // no bitmap set.
        isGenerating.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Share App") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                "Scan to download Dialer Vault",
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center
            )
            Card(shape = RoundedCornerShape(22.dp)) {
                QrCodeCardContent(isGenerating = isGenerating, qrBitmap = qrBitmap)
            }
        }
    }
}

private fun generateQrCode(text: String, size: Int): Bitmap {
    // The bitmap takes its size from the matrix's own width and height rather than from size, so
    // it matches whatever the encoder returns.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val width = matrix.width
    val height = matrix.height
    // Row-major fill: index i maps to column i % width and row i / width. Example: with width 512,
    // i = 1030 is column 6, row 2. Set modules become black pixels and the rest white.
    val pixels = IntArray(width * height) { i ->
        if (matrix[i % width, i / width]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
