/*
 * Turns an item-based key function into an index-based one; an out-of-range index throws.
 */
package com.quadafen.app

class StoreItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
