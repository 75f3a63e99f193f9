/*
 * Vault media categories, each with a plural display label.
 */
package com.bramelor.dialervault.data.model

enum class MediaType(val displayName: String) {
    PHOTO("Photos"),
    VIDEO("Videos"),
    AUDIO("Music"),
    DOCUMENT("Documents"),
    ARCHIVE("ZIPs & Archives")
}
