/*
 * Renders the inside of a filter chip as a row holding the filter's label and, for filters other
 * than ALL with a positive count, a small circular count badge. Filter, selection and count are
 * fixed at construction, and invoke() is the composable entry point that calls the private
 * RowScope and BoxScope helpers. Selection turns both texts white and switches the badge fill.
 */
package com.bramelor.dialervault.ui.dialer.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Chip content: the label Text plus a count badge, shown when the count is positive and the
// filter isn't ALL.
class FilterChipContent(
    private val filter: CallFilter,
    private val isSelected: Boolean,
    private val count: Int,
) {
    @Composable
    fun invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            RowLabel()
            // A count of zero or below hides the badge, and the ALL chip never shows one, so count
            // 5 on ALL draws only the label.
            if (count > 0 && filter != CallFilter.ALL) CountBadge()
        }
    }

    @Composable
    private fun RowScope.RowLabel() = Text(
        text = filter.label,
        color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium.copy(
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
        ),
    )

    /**
     * The badge fill is translucent white on a selected chip and a faint outline colour otherwise,
     * matching the label's colour switch.
     */
    @Composable
    private fun RowScope.CountBadge() = Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(16.dp)
            .clip(CircleShape)
            .background(if (isSelected) Color.White.copy(alpha = 0.25f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)),
    ) { BadgeText() }

    /**
     * Counts above 99 collapse to "99+" to fit the 16dp circle, so 100 shows "99+" and 99 shows
     * "99".
     */
    @Composable
    private fun BoxScope.BadgeText() = Text(
        if (count > 99) "99+" else "$count",
        color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall.copy(
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        ),
    )
}
