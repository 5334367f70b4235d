/*
 * Leaves an event, refetches all events, and places the updated copy first in the shared list; on
 * any exception the list stays as it was and onDone gets null.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun leaveEventAndRefresh(
    event: CyprusEvent,
    onDone: (CyprusEvent?, String) -> Unit,
    apiUrl: MutableState<String>,
    token: MutableState<String>,
    events: MutableState<List<CyprusEvent>>,
    message: MutableState<String>
) {
    try {
        val client = authedApi(apiUrl, token)
        val updated = client.leaveEvent(event.id)
        // If this refetch throws, the catch reports failure even though leaveEvent already
        // returned.
        val refreshed = client.events().filter { it.id != updated.id }
        events.value = listOf(updated) + refreshed
        val info = "Teilnahme abgesagt."
        message.value = info
        onDone(updated, info)
    } catch (e: Exception) {
        val info = "Absage konnte nicht gespeichert werden: ${e.message}"
        message.value = info
        onDone(null, info)
    }
}
