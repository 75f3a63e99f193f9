package com.bramelor.dialervault.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

// Memoized button labels used by the app update dialog.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsAppUpdateDialog {

	/**
	 * The integer key identifies this lambda's group across recompositions, so each of the five
	 * keys must stay distinct and unchanged. The RowScope receiver is ignored.
	 */
	internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2058992301, false) { _: RowScope, composer: Composer, changed: Int ->
		if (changed and 0b11 != 0b10 || !composer.skipping) {
			// The label is emitted unless the low two bits of changed equal 0b10 and the composer
			// is skipping at the same time.
			Text(
				text = "Open app",
				modifier = Modifier,
			)
		} else {
			// Skipping keeps the label already emitted in this group instead of recomposing the
			// Text.
			composer.skipToGroupEnd()
		}
	} as Function3<RowScope, Composer, Int, Unit>
	/**
	 * The skip rule and key requirement match lambda_1. Only the label differs.
	 */
	internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-348941060, false) { _: RowScope, composer: Composer, changed: Int ->
		if (changed and 0b11 != 0b10 || !composer.skipping) {
			Text(
				text = "Open Galaxy Store",
				modifier = Modifier,
			)
		} else {
			composer.skipToGroupEnd()
		}
	} as Function3<RowScope, Composer, Int, Unit>
	internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-611428324, false) { _: RowScope, composer: Composer, changed: Int ->
		if (changed and 0b11 != 0b10 || !composer.skipping) {
			Text(
				text = "Open Upgrade Software",
				modifier = Modifier,
			)
		} else {
			composer.skipToGroupEnd()
		}
	} as Function3<RowScope, Composer, Int, Unit>
	internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(708340638, false) { _: RowScope, composer: Composer, changed: Int ->
		if (changed and 0b11 != 0b10 || !composer.skipping) {
			Text(
				text = "Download",
				modifier = Modifier,
			)
		} else {
			composer.skipToGroupEnd()
		}
	} as Function3<RowScope, Composer, Int, Unit>
	internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1202510460, false) { _: RowScope, composer: Composer, changed: Int ->
		if (changed and 0b11 != 0b10 || !composer.skipping) {
			Text(
				text = "Download APK",
				modifier = Modifier,
			)
		} else {
			composer.skipToGroupEnd()
		}
	} as Function3<RowScope, Composer, Int, Unit>
}
