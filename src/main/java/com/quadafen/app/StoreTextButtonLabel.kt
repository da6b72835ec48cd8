/*
 * Picks the store button's label: the download string for StoreState.NEW and the update string for
 * any other state, callable from a TextButton's RowScope content lambda.
 */
package com.quadafen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class StoreTextButtonLabel(private val state: StoreState) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text(
            text = stringResource(
                id = if (state == StoreState.NEW) {
                    R.string.store_download
                } else {
                    R.string.store_update
                }
            )
        )
    }
}
