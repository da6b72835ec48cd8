/*
 * Adapts a per-record key function to take a list index instead.
 */
package com.quadafen.app

internal class ItemKeyFunction(private val key: (RoundRecord) -> Any, private val items: List<RoundRecord>) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
