/*
 * Closed set of call kinds, with UNKNOWN as a catch-all value.
 */
package com.bramelor.dialervault.data.model

enum class CallType {
    INCOMING, OUTGOING, MISSED, REJECTED, BLOCKED, UNKNOWN
}
