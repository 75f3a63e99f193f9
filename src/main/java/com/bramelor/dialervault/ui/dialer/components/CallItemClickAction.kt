package com.bramelor.dialervault.ui.dialer.components

import com.bramelor.dialervault.data.model.CallLogEntry

// Item click action: pass the entry's number to onItemClick.
class CallItemClickAction(
    private val onItemClick: (String) -> Unit,
    private val log: CallLogEntry,
) : () -> Unit {
    /**
     * Passes the same number as CallClickAction, but to onItemClick instead.
     */
    override fun invoke() = onItemClick(log.number)
}
