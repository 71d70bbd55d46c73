/*
 * Turns raw values into display text for the app's languages. It converts Persian or Arabic-Indic
 * digits to ASCII and ASCII digits to Persian, groups thousands, and formats money, weight ranges
 * and countdowns, passing unit labels through Strings.t with the language. Dates are parsed with
 * ClockSync.parseTimestampMillis, read in a chosen time zone, and for FA converted to Jalali via
 * JalaliCalendar and shown with Persian digits.
 */
package com.jalvirio.driver.core

import java.math.BigInteger
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object Formatters {
    private val countryTimezones = mapOf(
        "IR" to "Asia/Tehran",
        "TR" to "Europe/Istanbul",
        "AM" to "Asia/Yerevan",
        "AZ" to "Asia/Baku",
    )

    /**
     * The lookup ignores case, and a null or unknown code falls back to "Asia/Tehran".
     */
    fun timezoneForCountry(country: String?): String =
        countryTimezones[country?.uppercase(Locale.US)] ?: "Asia/Tehran"

    /** Normalize Persian/Arabic-Indic digits to ASCII. */
    fun latinDigits(input: String): String = buildString(input.length) {
        for (ch in input) {
            when (ch) {
                in '۰'..'۹' -> append(('0' + (ch - '۰')))
                in '٠'..'٩' -> append(('0' + (ch - '٠')))
                else -> append(ch)
            }
        }
    }

    fun persianDigits(input: String): String = buildString(input.length) {
        for (ch in input) {
            // Only ASCII digits change, and they map to the Persian block, not the Arabic-Indic
            // one.
            when (ch) {
                in '0'..'9' -> append(('۰' + (ch - '0')))
                else -> append(ch)
            }
        }
    }

    fun groupThousands(digits: String): String {
        // Leading zeros are stripped, and an all-zero or empty input becomes "0".
        val d = digits.trimStart('0').ifEmpty { "0" }
        val reversed = StringBuilder()
        var i = 0
        // Commas are inserted every three characters from the right, then the string is reversed
        // back: "1234567" becomes "765,432,1" and then "1,234,567".
        for (ch in d.reversed()) {
            if (i > 0 && i % 3 == 0) reversed.append(',')
            reversed.append(ch)
            i++
        }
        return reversed.reverse().toString()
    }

    /**
     * Money: IRR amounts divisible by 10 are shown in tomans, others in rials.
     * @param amount integer string in rials for IRR
     */
    fun formatMoney(amount: String, currency: String, lang: AppLanguage): String {
        val trimmed = amount.trim()
        if (trimmed.isEmpty()) return "—"
        // BigInteger keeps arbitrarily long amounts exact. "125000" has remainder 0 and shows
        // "12,500" tomans, while "125005" shows "125,005" rials. Input with separators, such as
        // "1,000", fails the digit check and falls through to the plain form.
        if (currency == "IRR" && trimmed.all { it.isDigit() }) {
            val rials = BigInteger(trimmed)
            val (tomans, rem) = rials.divideAndRemainder(BigInteger.TEN)
            return if (rem == BigInteger.ZERO) {
                "${groupThousands(tomans.toString())} ${Strings.t("تومان", lang)}"
            } else {
                "${groupThousands(rials.toString())} ${Strings.t("ریال", lang)}"
            }
        }
        return "$trimmed $currency"
    }

    fun formatWeight(maxKg: Int, minKg: Int = 0, lang: AppLanguage): String {
        val kg = Strings.t("کیلوگرم", lang)
        // A range is shown only when 1 ≤ minKg < maxKg: (5000, 1000) gives "1,000 – 5,000", and a
        // minKg of 0 shows only the maximum.
        return if (minKg in 1 until maxKg) {
            "${groupThousands(minKg.toString())} – ${groupThousands(maxKg.toString())} $kg"
        } else {
            "${groupThousands(maxKg.toString())} $kg"
        }
    }

    fun formatCountdown(seconds: Long): String {
        // Minutes are not capped at an hour: 125 gives "2:05" and 3700 gives "61:40".
        val mins = seconds / 60
        val secs = seconds % 60
        return String.format(Locale.US, "%d:%02d", mins, secs)
    }

    /** ISO-8601 event time → localized display (Jalali + Persian digits in FA). */
    fun formatDateTime(isoTimestamp: String?, lang: AppLanguage, timezoneId: String? = null): String {
        ClockSync.parseTimestampMillis(isoTimestamp)?.let { epochMs ->
            return formatEpochMillis(epochMs, lang, timezoneId)
        }
        // An unparseable string shows its first 16 characters with 'T' as a space, dropping
        // seconds and zone. An empty string returns empty, and only null reaches "—".
        isoTimestamp?.take(16)?.replace('T', ' ')?.let { return it }
        return "—"
    }

    fun formatEpochMillis(epochMs: Long, lang: AppLanguage, timezoneId: String? = null): String {
        // An unknown zone id is not rejected, because TimeZone.getTimeZone returns GMT for ids it
        // does not recognise.
        val zone = if (timezoneId.isNullOrBlank()) TimeZone.getDefault() else TimeZone.getTimeZone(timezoneId)
        val cal = GregorianCalendar(zone, Locale.US).apply { timeInMillis = epochMs }
        val gy = cal.get(java.util.Calendar.YEAR)
        // Calendar.MONTH is zero-based, hence the +1.
        val gm = cal.get(java.util.Calendar.MONTH) + 1
        val gd = cal.get(java.util.Calendar.DAY_OF_MONTH)
        val hh = cal.get(java.util.Calendar.HOUR_OF_DAY)
        val mm = cal.get(java.util.Calendar.MINUTE)
        return if (lang == AppLanguage.FA) {
            val j = JalaliCalendar.fromGregorian(gy, gm, gd)
            // Locale.US keeps the formatted digits ASCII so persianDigits can convert all of them,
            // and the hour and minute still come from the chosen zone.
            persianDigits("%04d/%02d/%02d · %02d:%02d".format(Locale.US, j.year, j.month, j.day, hh, mm))
        } else {
            "%04d-%02d-%02d · %02d:%02d".format(Locale.US, gy, gm, gd, hh, mm)
        }
    }
}
