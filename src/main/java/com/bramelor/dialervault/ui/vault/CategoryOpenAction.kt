package com.bramelor.dialervault.ui.vault

import com.bramelor.dialervault.data.model.MediaType

/** Lambda wrapper: opens a specific vault category. */
internal class CategoryOpenAction(
    private val onOpenCategory: (MediaType) -> Unit,
    private val cat: CategoryCardItem
) : () -> Unit {
    /**
     * Only the category's mediaType is forwarded; the rest of cat is ignored.
     */
    override fun invoke() = onOpenCategory(cat.mediaType)
}
