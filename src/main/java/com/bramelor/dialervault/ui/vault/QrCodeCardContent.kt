/*
 * Renders a QR code card from two state holders supplied by the caller: a fixed white square shows
 * either a progress spinner or the generated bitmap, and a caption row sits underneath. Because
 * both values are read from MutableState, writing to either one makes this content recompose and
 * switch between the spinner and the image.
 */
package com.bramelor.dialervault.ui.vault

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.ui.theme.dialerGreen

/**
 * Content for the QR code card.
 * Shows a QR code (or a spinner while it is being generated) and a scan label.
 */
@Composable
fun ColumnScope.QrCodeCardContent(
    isGenerating: MutableState<Boolean>,
    qrBitmap: MutableState<Bitmap?>
) {
        // Nested inside the caller's column, this column adds 24dp padding, spaces its children
        // 16dp apart and centres them horizontally.
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Padding is applied after the white background, so a 14dp white margin surrounds the
            // content and the drawable area is 230 − 2×14 = 202dp square.
            Box(
                modifier = Modifier
                    .size(230.dp).clip(RoundedCornerShape(16.dp))
                    .background(Color.White).padding(14.dp),
                contentAlignment = Alignment.Center
            ) {
                // The spinner shows whenever either condition holds, so an older bitmap stays
                // hidden while isGenerating is true.
                if (isGenerating.value || qrBitmap.value == null) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = dialerGreen, strokeWidth = 3.dp
                    )
                } else {
                    // The non-null assertion relies on the null check in the branch above, and
                    // fillMaxSize stretches the bitmap to the 202dp inner area.
                    Image(
                        bitmap = qrBitmap.value!!.asImageBitmap(),
                        contentDescription = "QR Code",
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // With a null content description, accessibility services skip the icon and read
                // only the caption beside it.
                Icon(
                    Icons.Filled.QrCode2, contentDescription = null,
                    modifier =
                        Modifier.size(18.dp),
                    tint = dialerGreen
                )
                Text(
                    text = "Point camera to scan",
                    style =
                        MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
}
