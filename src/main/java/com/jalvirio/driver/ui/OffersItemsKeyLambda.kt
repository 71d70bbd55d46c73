/*
 * Maps a list index to a key by applying key to the item at that index. Out-of-range indexes
 * throw.
 */
package com.jalvirio.driver.ui

class OffersItemsKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
