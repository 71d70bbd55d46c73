/*
 * Checks the clock and formatting helpers against fixed inputs: timestamp parsing in ISO-8601 and
 * HTTP date forms, the server clock offset kept by ClockSync and the countdowns built on it, money
 * formatting per currency and language, and Gregorian-to-Jalali dates. ClockSync keeps its offset
 * as shared state, so each test is followed by a reset to keep the results independent of test
 * order.
 */
package com.jalvirio.driver.core

import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @After fun tearDown() = ClockSync.resetForTest()

    @Test fun parsesIsoAndHttpDates() {
        val noon = ms("2024-03-20T12:00:00Z")
        assertEquals(noon, ClockSync.parseTimestampMillis("2024-03-20T12:00:00Z"))
        // Surrounding blanks are trimmed, a space may stand for T, and both +03:30 and +0330
        // offsets are read; 15:30 at +03:30 is 12:00 UTC.
        assertEquals(noon, ClockSync.parseTimestampMillis(" 2024-03-20 15:30:00+03:30 "))
        assertEquals(noon, ClockSync.parseTimestampMillis("2024-03-20T15:30:00+0330"))
        assertEquals(noon, ClockSync.parseTimestampMillis("2024-03-20T07:00:00-05:00"))
        // Fractions are cut to milliseconds: .5 adds 500 ms, and .123456 keeps only 123.
        assertEquals(noon + 500, ClockSync.parseTimestampMillis("2024-03-20T12:00:00.5Z"))
        assertEquals(noon + 123, ClockSync.parseTimestampMillis("2024-03-20T12:00:00.123456Z"))
        assertEquals(noon, ClockSync.parseTimestampMillis("Wed, 20 Mar 2024 12:00:00 GMT"))
        // The first assertNull argument is the failure message, so a failing case names its input.
        // The rejected inputs are null, blank text, month 13, February 30, a time with no zone,
        // and free text.
        for (bad in listOf(null, " ", "2024-13-01T00:00:00Z", "2024-02-30T00:00:00Z", "2024-03-20T12:00:00", "yesterday")) {
            assertNull(bad, ClockSync.parseTimestampMillis(bad))
        }
    }

    @Test fun clockOffsetDrivesServerNowAndCountdowns() {
        val local = 1_000_000L
        // 00:16:50Z is 1,010,000 ms after the epoch, which is 10,000 ms past the local reading.
        ClockSync.syncFromHeader("1970-01-01T00:16:50Z", local) // server is 10 s ahead
        ClockSync.syncFromHeader("not a date", local)          // keeps the offset
        assertEquals(local + 10_000, ClockSync.serverNowMillis(local))
        // Server now is 1,010,000 and the deadline is 1,011,001, so 1,001 ms remain; that counts
        // as 2, which means partial seconds round up.
        assertEquals(2L, ClockSync.remainingSeconds("1970-01-01T00:16:51.001Z", local))
        assertEquals(0L, ClockSync.remainingSeconds("1970-01-01T00:00:00Z", local))
        assertNull(ClockSync.remainingSeconds("", local))
        // 3725 s is 62 min 5 s; minutes are not carried into hours.
        assertEquals("62:05", Formatters.formatCountdown(3725))
    }

    @Test fun moneyInTomansOrRials() {
        // An IRR amount that divides by ten is shown in tomans (12340 → 1,234). 0012345 does not
        // divide by ten, so it stays in rials with its leading zeros dropped. Zero divides by ten,
        // so it reads as tomans.
        assertEquals("1,234 تومان", Formatters.formatMoney("12340", "IRR", AppLanguage.FA))
        assertEquals("12,345 Rial", Formatters.formatMoney("0012345", "IRR", AppLanguage.EN))
        assertEquals("0 Toman", Formatters.formatMoney("0", "IRR", AppLanguage.EN))
        assertEquals("1,000,001 Riyal", Formatters.formatMoney(" 1000001 ", "IRR", AppLanguage.TR))
        // A negative amount, or another currency, keeps the raw number with its currency code.
        assertEquals("-500 IRR", Formatters.formatMoney("-500", "IRR", AppLanguage.EN))
        assertEquals("12.5 USD", Formatters.formatMoney("12.5", "USD", AppLanguage.EN))
        assertEquals("—", Formatters.formatMoney("  ", "IRR", AppLanguage.FA))
    }

    @Test fun jalaliDatesInPersianDigits() {
        fun j(y: Int, m: Int, d: Int) = JalaliCalendar.fromGregorian(y, m, d).let { "${it.year}/${it.month}/${it.day}" }
        assertEquals("1403/1/1", j(2024, 3, 20))
        assertEquals("1404/1/1", j(2025, 3, 21))
        // Month 12 reaches day 30 only in a leap year; the non-leap 1401 ends on 12/29.
        assertEquals("1403/12/30", j(2025, 3, 20)) // 1403 is a leap year
        assertEquals("1401/12/29", j(2023, 3, 20))
        assertEquals("1402/10/11", j(2024, 1, 1))
        // 21:00Z is already the next day in Tehran (+03:30)
        val t = "2023-12-31T21:00:00Z"
        // The country timezone for "ir" moves 21:00Z to 00:30 on 1 January 2024, which is
        // 1402/10/11, shown in Persian digits. English with UTC keeps the Gregorian date and Latin
        // digits.
        assertEquals("۱۴۰۲/۱۰/۱۱ · ۰۰:۳۰", Formatters.formatDateTime(t, AppLanguage.FA, Formatters.timezoneForCountry("ir")))
        assertEquals("2023-12-31 · 21:00", Formatters.formatDateTime(t, AppLanguage.EN, "UTC"))
        // Text that cannot be a date is still shown: T becomes a space and the seconds are
        // dropped.
        assertEquals("2024-13-45 10:20", Formatters.formatDateTime("2024-13-45T10:20:30", AppLanguage.FA))
        assertEquals("—", Formatters.formatDateTime(null, AppLanguage.FA))
        // Both Persian digits and the Arabic-Indic forms ٤ and ٥ map to Latin digits.
        assertEquals("12345", Formatters.latinDigits("۱۲۳٤٥"))
    }
}
