/*
 * Joins an event, refetches all events, and puts the server's updated copy first in the shared
 * list before reporting through message and onDone.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun joinEventAndRefresh(
    event: CyprusEvent,
    onDone: (CyprusEvent?, String) -> Unit,
    apiUrl: MutableState<String>,
    token: MutableState<String>,
    events: MutableState<List<CyprusEvent>>,
    message: MutableState<String>
) {
    try {
        val client = authedApi(apiUrl, token)
        val updated = client.joinEvent(event.id)
        // The joined event is dropped from the fresh list so it appears only once; for example, a
        // refetched [A, B, C] with updated B becomes [B, A, C].
        val refreshed = client.events().filter { it.id != updated.id }
        events.value = listOf(updated) + refreshed
        val info = if (updated.userStatus == "waitlisted") "Du bist auf der Warteliste." else "Du bist beim Treffen dabei."
        message.value = info
        onDone(updated, info)
    } catch (e: Exception) {
        val info = "Teilnahme konnte nicht gespeichert werden: ${e.message}"
        message.value = info
        onDone(null, info)
    }
}
