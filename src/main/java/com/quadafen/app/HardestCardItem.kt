/*
 * Lets a lazy list item draw HardestCard for the rounds given at construction.
 */
package com.quadafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HardestCardItem(private val rounds: List<RoundRecord>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        HardestCard(rounds)
    }
}
