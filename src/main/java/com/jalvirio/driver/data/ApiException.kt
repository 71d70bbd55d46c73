/*
 * Exception carrying a numeric status alongside its message, which is also passed to Exception.
 */
package com.jalvirio.driver.data

class ApiException(
    val status: Int,
    override val message: String,
) : Exception(message)
