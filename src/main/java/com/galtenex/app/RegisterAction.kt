/*
 * Registers an account, then fills the shared token, user and language states, persists the
 * language and the session, loads events and selects Discover. Any failure before the events load
 * leaves a German error text in message without changing the section. Whatever happens, loading is
 * set to false when run() ends.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class RegisterAction(
    private val email: String,
    private val password: String,
    private val name: String,
    private val city: String,
    private val profileType: String,
    private val store: SessionStore,
    private val apiUrl: MutableState<String>,
    private val language: MutableState<String>,
    private val token: MutableState<String>,
    private val user: MutableState<UserProfile?>,
    private val events: MutableState<List<CyprusEvent>>,
    private val selected: MutableState<Section>,
    private val message: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val client = ApiClient(apiUrl.value)
            val result = client.register(email, password, name, city, profileType, language.value)
            token.value = result.first
            user.value = result.second
            // Prefers the profile's language and falls back to the current one when that is blank,
            // then passes the choice through sanitizeLanguage.
            language.value = sanitizeLanguage(result.second.preferredLanguage.ifBlank { language.value })
            store.saveLanguage(language.value)
            store.save(token.value, apiUrl.value)
            // If loading events fails, the session is already saved: Discover is selected all the
            // same and the message reports the failed events load.
            try {
                // Builds a second client with the new token, since the one used for registration
                // was created with the URL alone.
                events.value = ApiClient(apiUrl.value, result.first).events()
                message.value = ""
            } catch (error: Exception) {
                message.value = "Events konnten nicht geladen werden: ${error.message}"
            }
            selected.value = Section.Discover
        } catch (error: Exception) {
            message.value = "Registrierung fehlgeschlagen: ${error.message}"
        } finally {
            loading.value = false
        }
    }
}
