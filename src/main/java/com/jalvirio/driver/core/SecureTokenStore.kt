package com.jalvirio.driver.core

import android.content.Context
import java.util.UUID

/**
 * The session token, the chosen language and this installation's id, kept in the app's private
 * SharedPreferences. Signing out clears the token only; the language and installation id stay.
 */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("driver_session", Context.MODE_PRIVATE)

    fun loadToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    /** An unknown or missing code gives FA, as AppLanguage.fromCode does. */
    fun loadLanguage(): AppLanguage = AppLanguage.fromCode(prefs.getString(KEY_LANGUAGE, null))

    fun saveLanguage(language: AppLanguage) {
        prefs.edit().putString(KEY_LANGUAGE, language.code).apply()
    }

    /** Made on first use and kept, so the server sees one device entry per installation. */
    fun installationId(): String = prefs.getString(KEY_INSTALLATION_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALLATION_ID, it).apply() }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_LANGUAGE = "language"
        const val KEY_INSTALLATION_ID = "installation_id"
    }
}
