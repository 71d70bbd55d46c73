/*
 * Serializable name-and-phone pair whose fields both default to empty strings when absent.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.Serializable

@Serializable data class Contact(val name: String = "", val phone: String = "")
