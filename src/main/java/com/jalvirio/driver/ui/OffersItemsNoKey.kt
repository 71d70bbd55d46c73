/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.jalvirio.driver.ui

object OffersItemsNoKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Nothing? = null
}
