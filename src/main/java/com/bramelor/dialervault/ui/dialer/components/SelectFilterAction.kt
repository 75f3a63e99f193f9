/*
 * Wraps one filter choice as a no-argument click callback that passes the shared state and filter
 * to setSelectedFilter.
 */
package com.bramelor.dialervault.ui.dialer.components

import androidx.compose.runtime.MutableState

// Click action: assign the selected filter.
class SelectFilterAction(
    private val filter: CallFilter,
    private val selectedFilter: MutableState<CallFilter>,
) : () -> Unit {
    override fun invoke() = setSelectedFilter(selectedFilter, filter)
}
