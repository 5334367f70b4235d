/*
 * Deletes an event on the server, removes it from the shared events list, and reports the result
 * to both message and onDone.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun deleteEventAndNotify(
    event: CyprusEvent,
    onDone: (Boolean, String) -> Unit,
    apiUrl: MutableState<String>,
    token: MutableState<String>,
    events: MutableState<List<CyprusEvent>>,
    message: MutableState<String>
) {
    try {
        val client = authedApi(apiUrl, token)
        client.deleteEvent(event.id)
        // The list is filtered locally rather than refetched, and only when deleteEvent returned
        // without throwing.
        events.value = events.value.filter { it.id != event.id }
        val info = "Event geloescht."
        message.value = info
        onDone(true, info)
    } catch (e: Exception) {
        val info = "Event konnte nicht geloescht werden: ${e.message}"
        message.value = info
        onDone(false, info)
    }
}
