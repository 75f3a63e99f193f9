package com.bramelor.dialervault.ui.vault

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.bramelor.dialervault.data.repository.VaultRepository

// Restart callback that re-runs the viewer screen with its captured arguments.
class ItemViewerScreenLambda5(
    private val name: String, private val repository: VaultRepository, private val onClose: () -> Unit, private val onDeleted: () -> Unit, private val modifier: Modifier, private val changed: Int, private val changedDefault: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Forwards the captured arguments and change masks with the composer and flag value passed
        // in at restart, so recomposition reuses the original inputs.
        ItemViewerScreenContent(name, repository, onClose, onDeleted, modifier, changed, changedDefault, p1, p2)
    }
}
