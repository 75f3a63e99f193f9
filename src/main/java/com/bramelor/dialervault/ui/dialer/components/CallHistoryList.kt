/*
 * Renders the dialer's call history: a permission prompt when the log can't be read, otherwise a
 * scrollable row of filter chips over a lazy list of call rows. A filter stored in remembered
 * state is combined with the trimmed search text to choose the rows. CallFilter.accepts is used
 * twice, both for the visible rows and for each chip's count. Row taps and call-button taps are
 * forwarded through the onPrefillDial and onCall callbacks.
 */
package com.bramelor.dialervault.ui.dialer.components

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.data.model.CallLogEntry
import com.bramelor.dialervault.data.model.CallType
import com.bramelor.dialervault.ui.theme.dialerGreen

/**
 * Writes the chosen filter into the shared state, which recomposes every reader of it.
 */
fun setSelectedFilter(selectedFilter: MutableState<CallFilter>, filter: CallFilter) {
    selectedFilter.value = filter
}

// ALL takes every entry; the others take one call type each.
private fun CallFilter.accepts(log: CallLogEntry): Boolean = when (this) {
    // CallFilter has exactly these four values, because this `when` has no else. A new value must
    // be added here before the code compiles.
    CallFilter.ALL -> true
    CallFilter.MISSED -> log.type == CallType.MISSED
    CallFilter.INCOMING -> log.type == CallType.INCOMING
    CallFilter.OUTGOING -> log.type == CallType.OUTGOING
}

/**
 * The call history: filter chips with counts, then the entries matching the chip and the search
 * text (name or number). A row tap fills the keypad; the call button calls the number.
 */
@Composable
fun CallHistoryList(
    logs: List<CallLogEntry>,
    hasPermission: Boolean,
    onRequestPermission: () -> Unit,
    onCall: (String) -> Unit,
    onPrefillDial: (String) -> Unit,
    searchQuery: String,
    modifier: Modifier = Modifier
) {
    // Without the call-log permission the whole screen is replaced by the prompt, and nothing
    // below is composed.
    if (!hasPermission) {
        Column(
            modifier = modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Call log permission is required to show your call history",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Button(
                onClick = onRequestPermission,
                colors = ButtonDefaults.buttonColors(containerColor = dialerGreen)
            ) {
                Text("Grant Permission")
            }
        }
        // Returns early so the filter state and list are not built without permission.
        return
    }

    // The selected filter lives only in this composition. It starts at ALL and resets when the
    // list leaves composition.
    val selectedFilter = remember { mutableStateOf(CallFilter.ALL) }
    // Trimmed so that surrounding spaces don't stop a match. For example, " ann " becomes "ann".
    val query = searchQuery.trim()
    // An entry is kept only if it passes the chip and, for a non-empty query, matches in one of
    // two ways. The name is matched ignoring case, so "ann" finds "Joanna". The number is matched
    // as a literal substring, so "555 01" does not find "55501".
    val shownLogs = logs.filter { log ->
        selectedFilter.value.accepts(log) && (query.isEmpty() ||
            log.name?.contains(query, ignoreCase = true) == true || log.number.contains(query))
    }

    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips appear in CallFilter's declaration order.
            CallFilter.values().forEach { filter ->
                val isSelected = selectedFilter.value == filter
                // Selection is shown by the container color alone: dialerGreen when selected,
                // surfaceVariant otherwise.
                Surface(
                    onClick = SelectFilterAction(filter, selectedFilter),
                    shape = RoundedCornerShape(50),
                    color = if (isSelected) dialerGreen else MaterialTheme.colorScheme.surfaceVariant
                ) {
                    // The count passed in is taken over all logs, not shownLogs, so it ignores the
                    // search text. For example, 3 missed calls still show 3 while the query hides
                    // two of them.
                    FilterChipContent(filter, isSelected, logs.count { filter.accepts(it) }).invoke()
                }
            }
        }

        // The same message covers an empty log, a chip with no calls and a search with no match.
        if (shownLogs.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "No calls found",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by the call-log id, so a row keeps its item state when the filter
                // or search shifts positions.
                items(shownLogs, key = { it.id }) { log ->
                    CallHistoryRow(log, onCall, onPrefillDial)
                }
            }
        }
    }
}

@Composable
private fun CallHistoryRow(
    log: CallLogEntry,
    onCall: (String) -> Unit,
    onPrefillDial: (String) -> Unit
) {
    // Missed calls draw both the icon and the name in the error color.
    val isMissed = log.type == CallType.MISSED
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = CallItemClickAction(onPrefillDial, log))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Incoming and outgoing get their own icons; every other type, such as rejected, blocked
        // or unknown, uses the missed-call icon. The type's enum name serves as the content
        // description.
        Icon(
            imageVector = when (log.type) {
                CallType.INCOMING -> Icons.AutoMirrored.Filled.CallReceived
                CallType.OUTGOING -> Icons.AutoMirrored.Filled.CallMade
                else -> Icons.AutoMirrored.Filled.CallMissed
            },
            contentDescription = log.type.name,
            tint = if (isMissed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(20.dp)
        )
        // weight(1f) gives the text the space left between the icon and the call button.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = log.displayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = if (isMissed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The time is relative to now, such as "5 minutes ago". It is computed at composition,
            // so it only refreshes when the row recomposes.
            val time = DateUtils.getRelativeTimeSpanString(log.date).toString()
            // For a named entry the number goes on this second line before the time. With no name,
            // only the time is shown here.
            Text(
                text = if (log.name.isNullOrBlank()) time else "${log.number} · $time",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1
            )
        }
        IconButton(onClick = CallClickAction(onCall, log)) {
            Icon(Icons.Default.Call, contentDescription = "Call ${log.number}", tint = dialerGreen)
        }
    }
}
