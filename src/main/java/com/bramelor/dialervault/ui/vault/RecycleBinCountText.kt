/*
 * Draws the recycle bin's trash counter as small bold text in the theme's error color. The count
 * is given at construction, and the text is rendered by invoking the instance inside composition.
 */
package com.bramelor.dialervault.ui.vault

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Items-in-trash counter text inside the recycle bin card. */
internal class RecycleBinCountText(
    private val trashedCount: Int
) {
    @Composable
    operator fun invoke() {
        // The label comes from string interpolation, so 3 gives "3 in trash" and 0 gives "0 in
        // trash".
        Text(
            text = "$trashedCount in trash",
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}
