/*
 * Serializable model of a code-request reply, with snake_case JSON keys mapped to camelCase
 * properties.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only challenge_id must be present when decoding; the other two fields default to empty strings.
 */
@Serializable
data class CodeResponse(@SerialName("challenge_id") val challengeId: String, @SerialName("sms_provider") val smsProvider: String = "", @SerialName("development_code") val developmentCode: String = "")
