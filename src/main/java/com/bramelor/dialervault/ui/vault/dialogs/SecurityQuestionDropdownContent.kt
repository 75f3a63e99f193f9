/*
 * Renders one dropdown item per predefined security question. Clicking an item writes that
 * question into the caller's selected-question state and closes the menu by setting the expanded
 * flag to false.
 */
package com.bramelor.dialervault.ui.vault.dialogs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SecurityQuestionDropdownContent(
    val selectedQuestion: MutableState<String>,
    val dropdownExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        for (q in PREDEFINED_SECURITY_QUESTIONS) {
            // The click lambda is remembered per question, so recomposition reuses it rather than
            // building a new one for each item.
            val onClick =
                remember(q) {
                    {
                        selectedQuestion.value = q
                        dropdownExpanded.value = false
                    }
                }
            DropdownMenuItem(
                text = { Text(q) },
                onClick = onClick,
            )
        }
    }
}
