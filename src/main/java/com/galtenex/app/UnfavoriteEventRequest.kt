/*
 * Unfavorites an event, then reloads the shared events list from the server and returns the status
 * string.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class UnfavoriteEventRequest(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
    private val eventsState: MutableState<List<CyprusEvent>>,
) {
    suspend operator fun invoke(eventId: String): String {
        val status = authedApi(apiUrl, token).unfavoriteEvent(eventId)
        // Skipped if the unfavorite call throws.
        eventsState.value = authedApi(apiUrl, token).events()
        return status
    }
}
