/*
 * Draws the RoundCard for the record at a lazy list index, which must lie within items.
 */
package com.quadafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RoundItemContent(private val items: List<RoundRecord>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val record = items[index]
        RoundCard(record)
    }
}
