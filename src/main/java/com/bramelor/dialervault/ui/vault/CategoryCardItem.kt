package com.bramelor.dialervault.ui.vault

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.bramelor.dialervault.data.model.MediaType

/**
 * Data class representing a category card
 */
data class CategoryCardItem(
    val mediaType: MediaType,
    val title: String,
    val icon: ImageVector,
    val color: Color
)
