/*
 * Renders an update's description text as small, light-gray body text with 14 dp of padding on
 * every side.
 */
package com.bramelor.dialervault.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bramelor.dialervault.data.update.AppUpdateInfo

@Composable
fun AppUpdateDescription(
    info: AppUpdateInfo
) {

    // The explicit 20 sp lineHeight takes precedence over the one in bodySmall, so multi-line text
    // keeps this spacing.
    Text(
        text = info.description,
        modifier = Modifier.padding(14.dp),
        color = Color(0xFFD1D5DB),
        lineHeight = 20.sp,
        style = MaterialTheme.typography.bodySmall
    )
}
