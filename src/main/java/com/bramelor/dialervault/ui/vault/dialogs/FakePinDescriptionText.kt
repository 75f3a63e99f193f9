/*
 * Explains the fake PIN option and uses the current fake PIN, between hash marks, as the dialing
 * example; because it reads the state value, the text recomposes whenever that PIN changes.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun fakePinDescriptionText(fakePin: MutableState<String>) {
    Text(
        text = "If forced to open your vault, enter this Fake PIN (e.g. #${fakePin.value}#). " +
                "The app opens with blank photos and zero items, concealing your real files completely!",
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodySmall,
    )
}
