/*
 * Draws one round dialer key with a large main character and an optional small caption, and gives
 * haptic feedback on tap and long press. A single remembered interaction source is handed to
 * combinedClickable, which reports presses through it. The press state read back from it drives
 * the spring shrink, the background swap and the border change together, since the default ripple
 * is turned off.
 */
package com.bramelor.dialervault.ui.dialer.components

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bramelor.dialervault.ui.theme.DialerGreen
import com.bramelor.dialervault.ui.theme.KeyDark
import com.bramelor.dialervault.ui.theme.KeyLight
import com.bramelor.dialervault.ui.theme.KeyPressedDark
import com.bramelor.dialervault.ui.theme.KeyPressedLight

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DialerKeyButton(
    primaryChar: String,
    subText: String = "",
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val view = LocalView.current
    // remember keeps the same source across recompositions; a fresh one each time would lose the
    // press state that combinedClickable reports.
    val interactionSource = remember { MutableInteractionSource() }
    // Flips to true on touch down and back to false on release or cancel, so every visual below
    // follows the finger rather than the click result.
    val isPressed by interactionSource.collectIsPressedAsState()

    // Spring scale animation for press feedback
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.91f else 1f,
        animationSpec = spring(
            dampingRatio = 0.5f,
            stiffness = 200f
        ),
        label = "keyScale"
    )

    // Background color switches to the pressed variant while pressed
    val isDark = MaterialTheme.colorScheme.background.red < 0.5f
    // The theme is judged dark when the background's red channel is below 0.5, so a background
    // with red 0.1 picks the dark key colors.
    val baseBg = if (isDark) KeyDark else KeyLight
    val pressedBg = if (isDark) KeyPressedDark else KeyPressedLight
    val bgColor = if (isPressed) pressedBg else baseBg

    // Modifier order matters: size is set before scale, so layout stays 76dp while the drawn key
    // shrinks to about 69dp (76 × 0.91) and neighbouring keys do not move.
    Box(
        modifier = modifier
            .size(76.dp)
            .scale(scale)
            .clip(CircleShape)
            .background(bgColor, CircleShape)
            .border(
                border = if (isPressed) {
                    // While pressed the outline thickens from 1dp to 1.5dp and turns
                    // half-transparent green.
                    BorderStroke(1.5.dp, DialerGreen.copy(alpha = 0.5f))
                } else {
                    // At rest the outline is a faint white on dark themes and a faint black on
                    // light ones.
                    BorderStroke(1.dp, if (isDark) Color(0x15FFFFFF) else Color(0x10000000))
                },
                shape = CircleShape
            )
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null, // We handle press feedback via scale + border
                onLongClick = onLongClick?.let { handler ->
                    {
                        // This wrapper exists only when a long-click handler is given; with null,
                        // combinedClickable gets no long-press action, so a long hold simply ends
                        // as a press with no long-press handler.
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        handler()
                    }
                },
                onClick = {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onClick()
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = primaryChar,
                style = MaterialTheme.typography.headlineMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            // With an empty caption only the main character is laid out, so it sits alone at the
            // key's center.
            if (subText.isNotEmpty()) {
                Text(
                    text = subText,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp
                    )
                )
            }
        }
    }
}
