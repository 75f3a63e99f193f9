/*
 * Call log filter choices, each paired with its display label.
 */
package com.bramelor.dialervault.ui.dialer.components

enum class CallFilter(val label: String) {
    ALL("All"),
    MISSED("Missed"),
    INCOMING("Incoming"),
    OUTGOING("Outgoing")
}
