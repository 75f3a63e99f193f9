/*
 * Lays out the dial pad as a column of keypadRows, three DialerKeyButtons per row, above a bottom
 * row with the Call button. Each key press sends its digit string through onDigitPress. Only the 0
 * key also gets a long-press action, which sends "+". The Call and hide buttons just call
 * onCallPress and onHideKeypadPress, so the typed number lives with the caller.
 */
package com.bramelor.dialervault.ui.dialer.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bramelor.dialervault.ui.theme.dialerGreen

// The twelve keys in rows of three: the digit and the letters under it.
private val keypadRows = listOf(
    listOf("1" to "", "2" to "ABC", "3" to "DEF"),
    listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
    listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
    listOf("*" to "", "0" to "+", "#" to "")
)

/**
 * The dial pad: twelve DialerKeyButtons, then the Call button and a button that hides the pad.
 * A long press on 0 types '+'.
 */
@Composable
fun DialerKeypad(
    onDigitPress: (String) -> Unit,
    onCallPress: () -> Unit,
    onHideKeypadPress: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Four rows of three give the twelve keys in phone order, with * 0 # last.
        keypadRows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Each pair is split into the digit that is sent and the letters shown under it.
                // Keys with no letters, such as 1, * and #, pass an empty subText.
                row.forEach { (digit, letters) ->
                    DialerKeyButton(
                        primaryChar = digit,
                        subText = letters,
                        onClick = { onDigitPress(digit) },
                        onLongClick = if (digit == "0") ({ onDigitPress("+") }) else null
                    )
                }
            }
        }

        // Three 76dp slots, the same spacing as the key rows, keep the Call button in the middle
        // column.
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty slot that balances the hide button on the right, so the Call button stays
            // centered.
            Spacer(modifier = Modifier.size(76.dp))
            // The 68dp button sits centered in a 76dp box, so it lines up with the slot width
            // while drawing a little smaller.
            Box(modifier = Modifier.size(76.dp), contentAlignment = Alignment.Center) {
                FloatingActionButton(
                    onClick = onCallPress,
                    modifier = Modifier.size(68.dp),
                    shape = CircleShape,
                    containerColor = dialerGreen,
                    contentColor = Color.White
                ) {
                    Icon(Icons.Default.Call, contentDescription = "Call", modifier = Modifier.size(30.dp))
                }
            }
            // Sized to 76dp to fill the right-hand slot of the bottom row.
            IconButton(onClick = onHideKeypadPress, modifier = Modifier.size(76.dp)) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Hide Keypad")
            }
        }
    }
}
