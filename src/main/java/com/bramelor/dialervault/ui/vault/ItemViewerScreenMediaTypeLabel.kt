/*
 * Builds a small bold white label with the current vault item's media type name in upper case, and
 * returns it as a composable lambda.
 */
package com.bramelor.dialervault.ui.vault

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bramelor.dialervault.data.model.VaultItem

/**
 * The returned lambda draws nothing until it is invoked inside a composition.
 */
internal fun ItemViewerScreenMediaTypeLabel(
    currentItem: VaultItem
): @Composable () -> Unit = {
    Text(
        text = currentItem.mediaType.displayName.uppercase(),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}
