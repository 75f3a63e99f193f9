/*
 * Builds the recycle bin entry for the vault's lazy grid. It is a clickable rounded card with a
 * trash-colored gradient border, and its body is handed to RecycleBinCardContent with the trashed
 * count. A tap anywhere on the card calls onOpenRecycleBin.
 */
package com.bramelor.dialervault.ui.vault

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bramelor.dialervault.ui.theme.categoryTrashColor

/**
 * LazyGrid item — wraps [RecycleBinCardContent].
 */
@Composable
internal fun LazyGridItemScope.RecycleBinItem(
    onOpenRecycleBin: () -> Unit,
    trashedCount: Int
) {
    // clip is applied before clickable, so the press ripple stays inside the 22dp rounded corners.
    // The border gradient runs left to right from trash color at 40% alpha, through transparent,
    // to 15% alpha, so it is strongest at the left edge.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onOpenRecycleBin),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        border = BorderStroke(
            1.dp,
            Brush.horizontalGradient(
                listOf(
                    categoryTrashColor.copy(alpha = 0.4f),
                    Color.Transparent,
                    categoryTrashColor.copy(alpha = 0.15f)
                )
            )
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Only the count is passed into the content, and all click handling stays on the outer
        // card.
        RecycleBinCardContent(trashedCount = trashedCount)
    }
}
