/*
 * Checks the user in to an event via the authenticated API, refreshes events and profile, and
 * reports the result to messageState and onDone.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal suspend fun checkInEvent(
    event: CyprusEvent,
    onDone: (CyprusEvent?, String) -> Unit,
    apiUrlState: MutableState<String>,
    tokenState: MutableState<String>,
    eventsState: MutableState<List<CyprusEvent>>,
    userState: MutableState<UserProfile?>,
    messageState: MutableState<String>,
) {
    try {
        val api = authedApi(apiUrlState.value, tokenState.value)
        val updated = api.checkInEvent(event.id)
        // The updated event goes first, replacing its stale copy from the server list.
        eventsState.value = listOf(updated) + api.events().filterNot { it.id == updated.id }
        // Reloaded after the check-in so userState shows the server's updated profile.
        userState.value = api.me()
        val message = "Check-in gespeichert. Trust wurde aktualisiert."
        messageState.value = message
        onDone(updated, message)
    } catch (e: Exception) {
        // A failure in any call lands here; eventsState may already be updated, and onDone
        // receives null instead of an event.
        val message = "Check-in fehlgeschlagen: ${e.message}"
        messageState.value = message
        onDone(null, message)
    }
}
