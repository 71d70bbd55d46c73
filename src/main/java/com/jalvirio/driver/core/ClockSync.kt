/*
 * Keeps one shared, thread-safe offset between server time and local time and uses it to turn
 * deadlines into countdowns. syncFromHeader parses a timestamp header, either ISO-8601 or an RFC
 * 1123 HTTP date, and stores server minus local milliseconds. serverNowMillis and remainingSeconds
 * then add that offset to the local clock. Until a header parses, the offset is zero, so server
 * time equals local time.
 */
package com.jalvirio.driver.core

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicLong
import java.text.SimpleDateFormat

object ClockSync {
    private val offsetMillis = AtomicLong(0L)

    // ISO-8601 date-time with optional fraction and a "Z" or ±hh[:]mm zone.
    private val isoRegex =
        Regex("^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})$")

    /** Parses an ISO-8601 timestamp, falling back to an RFC 1123 HTTP date; null if neither matches. */
    internal fun parseTimestampMillis(raw: String?): Long? {
        val trimmed = raw?.trim() ?: ""
        if (trimmed.isEmpty()) return null
        val match = isoRegex.matchEntire(trimmed)
        if (match != null) {
            val year = match.groupValues[1].toIntOrNull() ?: return null
            val month = match.groupValues[2].toIntOrNull() ?: return null
            val day = match.groupValues[3].toIntOrNull() ?: return null
            val hour = match.groupValues[4].toIntOrNull() ?: return null
            val minute = match.groupValues[5].toIntOrNull() ?: return null
            val second = match.groupValues[6].toIntOrNull() ?: return null
            val fraction = match.groupValues[7]
            val millis = if (fraction.isNotEmpty()) {
                // Scales any fraction to milliseconds: ".5" pads to "500", and ".123456" truncates
                // to "123".
                fraction.padEnd(3, '0').substring(0, 3).toIntOrNull() ?: 0
            } else {
                0
            }
            val zone = match.groupValues[8]
            val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US)
            // Non-lenient mode makes reading timeInMillis throw for impossible fields such as
            // month 13 or April 31, and runCatching turns that into null.
            calendar.isLenient = false
            calendar.clear()
            calendar.set(year, month - 1, day, hour, minute, second)
            calendar.set(Calendar.MILLISECOND, millis)
            val utcMs = runCatching { calendar.timeInMillis }.getOrNull() ?: return null
            if (zone == "Z") return utcMs
            val sign = if (zone[0] == '+') 1 else -1
            // Dropping the colon lets "+03:30" and "+0330" both become "0330".
            val offset = zone.substring(1).replace(":", "")
            val offsetHours = offset.substring(0, 2).toIntOrNull() ?: return null
            val offsetMinutes = offset.substring(2, 4).toIntOrNull() ?: return null
            // The fields were read as UTC wall time, so the zone offset is subtracted: for
            // "+03:30", 210 minutes (12,600,000 ms) come off, and 12:00+03:30 becomes 08:30 UTC.
            return utcMs - (offsetHours * 60L + offsetMinutes) * 60_000L * sign
        }
        return runCatching {
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            format.isLenient = false
            format.parse(trimmed)?.time
        }.getOrNull()
    }

    fun syncFromHeader(headerValue: String?, localNowMs: Long = System.currentTimeMillis()) {
        val parsedMs = parseTimestampMillis(headerValue) ?: return
        // A positive offset means the server clock is ahead; an unparseable header leaves the
        // previous offset in place.
        offsetMillis.set(parsedMs - localNowMs)
    }

    fun serverNowMillis(localNowMs: Long = System.currentTimeMillis()): Long =
        offsetMillis.get() + localNowMs

    fun remainingSeconds(isoDeadline: String?, localNowMs: Long = System.currentTimeMillis()): Long? {
        val targetMs = parseTimestampMillis(isoDeadline) ?: return null
        val diff = targetMs - serverNowMillis(localNowMs)

        // Calculate the remaining seconds, always rounding up (Ceil).
        return if (diff > 0) (diff + 999) / 1000 else 0
    }

    /**
     * Returns the shared offset to zero, so serverNowMillis equals the local clock again.
     */
    fun resetForTest() = offsetMillis.set(0L)
}
