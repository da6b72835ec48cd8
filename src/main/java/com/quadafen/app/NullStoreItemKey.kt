/*
 * Key function that returns null for every item, whatever its type.
 */
package com.quadafen.app

object NullStoreItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
