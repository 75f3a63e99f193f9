package com.bramelor.dialervault.ui.dialer.components

import com.bramelor.dialervault.data.model.CallLogEntry

// Click action: pass the entry's number to onCallClick.
class CallClickAction(
    private val onCallClick: (String) -> Unit,
    private val log: CallLogEntry,
) : () -> Unit {
    /**
     * Only the entry's number is passed on, read when the click happens.
     */
    override fun invoke() = onCallClick(log.number)
}
