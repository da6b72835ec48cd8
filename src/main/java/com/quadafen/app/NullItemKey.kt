/*
 * A function that ignores its argument and always returns null.
 */
package com.quadafen.app

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
