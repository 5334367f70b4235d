/*
 * Keeps the session and device state in one private SharedPreferences file. Every write uses
 * apply(), so it returns before the data reaches disk. The backend URL and language are cleaned
 * both when saved and when read, so values stored under older rules are still corrected on read.
 */
package com.galtenex.app

import android.content.Context
import java.util.UUID

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("cyconnect", Context.MODE_PRIVATE)

    /**
     * A missing token reads as an empty string, the same as after clearToken().
     */
    fun token(): String = prefs.getString("token", "").orEmpty()

    fun language(): String = sanitizeLanguage(prefs.getString("language", "de") ?: "de")

    // Blank, emulator-local and legacy host values fall back to the default backend.
    private fun normalizeApiUrl(value: String): String {
        val clean = value.trim().trimEnd('/')
        return when {
            clean.isBlank() -> "https://service.example/api"
            clean == "http://10.0.2.2:8787" -> "https://service.example/api"
            clean.contains("legacy-host.example", ignoreCase = true) -> "https://service.example/api"
            else -> clean
        }
    }

    /**
     * An unset key reads as "", which falls back to the default backend.
     */
    fun apiUrl(): String = normalizeApiUrl(prefs.getString("api_url", "").orEmpty())

    fun save(token: String, apiUrl: String) {
        prefs.edit().putString("token", token).putString("api_url", normalizeApiUrl(apiUrl)).apply()
    }

    fun saveApiUrl(apiUrl: String) {
        prefs.edit().putString("api_url", normalizeApiUrl(apiUrl)).apply()
    }

    fun saveLanguage(language: String) {
        prefs.edit().putString("language", sanitizeLanguage(language)).apply()
    }

    /**
     * The raw UUID is created once and stored; the "android-local:" prefix is added on each return
     * and is never saved.
     */
    fun deviceToken(): String {
        val existing = prefs.getString("device_token", "").orEmpty()
        if (existing.isNotBlank()) return "android-local:$existing"
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString("device_token", generated).apply()
        return "android-local:$generated"
    }

    /**
     * The IDs are stored as one comma-joined string; an empty value splits to [""], which the
     * blank filter turns into an empty set.
     */
    fun notifiedNotificationIds(): Set<String> =
        prefs.getString("notified_notification_ids", "")
            .orEmpty()
            .split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()

    fun rememberNotifiedNotificationIds(ids: Set<String>) {
        // Only the first 120 IDs in the set's iteration order are kept.
        prefs.edit().putString("notified_notification_ids", ids.take(120).joinToString(",")).apply()
    }

    fun rememberedLogin(): String = prefs.getString("remembered_login", "").orEmpty()

    fun rememberLoginEnabled(): Boolean = prefs.getBoolean("remember_login", false)

    fun saveRememberedLogin(loginName: String, enabled: Boolean) {
        prefs.edit()
            .putBoolean("remember_login", enabled)
            .apply {
                if (enabled) putString("remembered_login", loginName.trim()) else remove("remembered_login")
            }
            .apply()
    }

    fun clearToken() {
        prefs.edit().remove("token").apply()
    }
}
