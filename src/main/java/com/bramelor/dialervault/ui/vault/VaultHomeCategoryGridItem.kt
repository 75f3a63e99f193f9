/*
 * Wraps the vault home category content in a full-width card for use as one lazy-grid cell. The
 * card has a 24dp shape and a gradient border. All four inputs pass straight to
 * VaultHomeCategoryCardsContent, which lays out the categories and totals.
 */
package com.bramelor.dialervault.ui.vault

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bramelor.dialervault.data.model.MediaType
import com.bramelor.dialervault.ui.theme.dialerGreen

/**
 * LazyGrid item — wraps [VaultHomeCategoryCardsContent].
 */
@Composable
internal fun LazyGridItemScope.VaultHomeCategoryGridItem(
    categories: List<CategoryCardItem>,
    totalVaultSize: Long,
    totalItemsCount: Int,
    categorySizes: Map<MediaType, Long>
) {
    // Unlike the recycle bin card, this one sets its shape on the Card itself and adds no
    // clickable modifier, so the card responds to no taps of its own. Its border fades from
    // dialerGreen at 45% alpha, through a fixed hex color at 25% alpha, to transparent at the
    // right.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        border = BorderStroke(
            1.dp,
            Brush.horizontalGradient(
                listOf(
                    dialerGreen.copy(alpha = 0.45f),
                    Color(0xFF38BDF8).copy(alpha = 0.25f),
                    Color.Transparent
                )
            )
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        // The totals and the per-type size map are forwarded without being checked against
        // categories, so VaultHomeCategoryCardsContent handles any MediaType that is missing from
        // categorySizes.
        VaultHomeCategoryCardsContent(
            categories = categories,
            totalVaultSize = totalVaultSize,
            totalItemsCount = totalItemsCount,
            categorySizes = categorySizes
        )
    }
}
