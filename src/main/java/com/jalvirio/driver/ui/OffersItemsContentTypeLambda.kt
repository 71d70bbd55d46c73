/*
 * Maps a list index to the content type of the item at that index. An index outside items throws.
 */
package com.jalvirio.driver.ui

class OffersItemsContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
