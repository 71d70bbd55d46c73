package com.jalvirio.driver.core

/** Gregorian → Jalali (Solar Hijri) dates, by day numbers counted from a common epoch. */
object JalaliCalendar {
    data class JalaliDate(val year: Int, val month: Int, val day: Int)

    fun fromGregorian(gy: Int, gm: Int, gd: Int): JalaliDate = fromDayNumber(gregorianToDayNumber(gy, gm, gd))

    private fun gregorianToDayNumber(gy: Int, gm: Int, gd: Int): Int {
        var d = ((gy + (gm - 8) / 6 + 100100) * 1461) / 4 + (153 * ((gm + 9) % 12) + 2) / 5 + gd - 34840408
        d = d - ((gy + 100100 + (gm - 8) / 6) / 100 * 3) / 4 + 752
        return d
    }

    /** Leap-year breaks of the 33-year cycles (Borkowski's arithmetic). */
    private val breaks = intArrayOf(
        -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178,
    )

    /** Returns (leap offset, Gregorian year of Farvardin 1, March day of Farvardin 1) for a Jalali year. */
    private fun cycle(jy: Int): Triple<Int, Int, Int> {
        val gy = jy + 621
        var leapJ = -14
        var jp = breaks[0]
        var jump = 0
        for (i in 1 until breaks.size) {
            val jm = breaks[i]
            jump = jm - jp
            if (jy < jm) break
            leapJ += jump / 33 * 8 + (jump % 33) / 4
            jp = jm
        }
        var n = jy - jp
        leapJ += n / 33 * 8 + ((n % 33) + 3) / 4
        if (jump % 33 == 4 && jump - n == 4) leapJ += 1
        val leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150
        val march = 20 + leapJ - leapG
        if (jump - n < 6) n = n - jump + (jump + 4) / 33 * 33
        var leap = ((n + 1) % 33 - 1) % 4
        if (leap == -1) leap = 4
        return Triple(leap, gy, march)
    }

    private fun fromDayNumber(jdn: Int): JalaliDate {
        val gy = gregorianYearOf(jdn)
        var jy = gy - 621
        val (leap, _, march) = cycle(jy)
        val jdn1f = gregorianToDayNumber(gy, 3, march)
        var k = jdn - jdn1f
        if (k >= 0) {
            if (k <= 185) return JalaliDate(jy, 1 + k / 31, k % 31 + 1)
            k -= 186
        } else {
            jy -= 1
            k += 179
            if (leap == 1) k += 1
        }
        return JalaliDate(jy, 7 + k / 30, k % 30 + 1)
    }

    private fun gregorianYearOf(jdn: Int): Int {
        var j = 4 * jdn + 139361631
        j = j + (4 * jdn + 183187720) / 146097 * 3 / 4 * 4 - 3908
        val i = (j % 1461) / 4 * 5 + 308
        val gm = (i / 153) % 12 + 1
        return j / 1461 - 100100 + (8 - gm) / 6
    }
}
