/*
 * Maps the three supported languages to codes, display labels and text direction.
 */
package com.jalvirio.driver.core

/** زبان‌های پشتیبانی‌شده در اپ + مشخصه RTL/LTR */
enum class AppLanguage(
    val code: String,
    val nativeLabel: String,
    val isRtl: Boolean,
) {
    FA("fa", "فارسی", isRtl = true),
    TR("tr", "Türkçe", isRtl = false),
    EN("en", "English", isRtl = false);

    companion object {
        /**
         * The match is exact and case-sensitive, so null or unknown codes such as "EN" fall back
         * to FA.
         */
        fun fromCode(code: String?): AppLanguage =
            entries.firstOrNull { it.code == code } ?: FA
    }
}
