/*
 * Adapts a per-record content type lookup to take a list index instead.
 */
package com.quadafen.app

internal class ItemContentTypeFunction(private val contentType: (RoundRecord) -> Any?, private val items: List<RoundRecord>) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
