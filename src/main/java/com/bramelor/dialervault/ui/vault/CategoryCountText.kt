/*
 * Renders a category card's item count as small bold text. The count and the card item are given
 * at construction, and the text is drawn when the instance is invoked inside composition.
 */
package com.bramelor.dialervault.ui.vault

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Vault home category card — item count text. */
internal class CategoryCountText(
    private val count: Int,
    private val cat: CategoryCardItem
) {
    @Composable
    operator fun invoke() {
        // The text takes the category's own color only when the count is positive, so 3 shows in
        // cat.color while 0 or any negative value falls back to onSurfaceVariant.
        Text(
            text = count.toString(),
            color = if (count > 0) cat.color else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
