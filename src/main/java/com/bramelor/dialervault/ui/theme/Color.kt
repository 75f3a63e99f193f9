package com.bramelor.dialervault.ui.theme

import androidx.compose.ui.graphics.Color

// The same values as res/values/colors.xml.
val DialerGreen = Color(0xFF1DB954)
// Both spellings are used; their getters need distinct JVM names.
@get:JvmName("getDialerGreenLower")
val dialerGreen = DialerGreen
val DialerGreenDark = Color(0xFF128C3E)
val KeyDark = Color(0xFF2A2A2E)
val KeyLight = Color(0xFFF1F3F4)
val KeyPressedDark = Color(0xFF3A3A40)
val KeyPressedLight = Color(0xFFDADCE0)
val SurfaceDark = Color(0xFF121212)
val SurfaceLight = Color(0xFFFFFFFF)
val categoryTrashColor = Color(0xFFE53935)
