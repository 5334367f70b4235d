package com.galtenex.app

import androidx.compose.runtime.MutableState

// Fuehrt einen Anmelde-Versuch gegen das Backend aus. Erfolg: Zugangs-Schluessel + Sprach-Wahl
// setzen, beides merken (Login-Daten auf Wunsch, Sprache immer) und die Ereignisse des
// Angemeldeten nachladen. Fehlschlag: verstaendliche Meldung. So oder so wird der Lade-Anzeiger
// am Ende wieder ausgeschaltet.
suspend fun loginUser(
    email: String,
    password: String,
    store: SessionStore,
    rememberLogin: Boolean,
    apiUrl: MutableState<String>,
    token: MutableState<String>,
    user: MutableState<UserProfile?>,
    language: MutableState<String>,
    events: MutableState<List<CyprusEvent>>,
    message: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        val session = ApiClient(apiUrl.value).login(email, password)
        token.value = session.first
        user.value = session.second
        // A blank server preference keeps the current choice, and either value is sanitized before
        // use and storage.
        language.value = sanitizeLanguage(session.second.preferredLanguage.ifBlank { language.value })
        store.saveLanguage(language.value)
        store.save(token.value, apiUrl.value)
        store.saveRememberedLogin(email, rememberLogin)
        // If this fails, token, user and the saved session stay set, and the message reports the
        // failed events load, not a failed login.
        try {
            events.value = ApiClient(apiUrl.value, session.first).events()
            message.value = ""
        } catch (error: Exception) {
            message.value = "Events konnten nicht geladen werden: ${error.message}"
        }
    } catch (error: Exception) {
        message.value = "Login fehlgeschlagen: ${error.message}"
    } finally {
        loading.value = false
    }
}
