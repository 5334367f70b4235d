package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class FavoriteEventRequest(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
    private val eventsState: MutableState<List<CyprusEvent>>,
) {
    /**
     * Favorite happens before the reload so the fetched list reflects it; if either call throws,
     * eventsState is left unchanged.
     */
    suspend operator fun invoke(eventId: String): CyprusEvent {
        val updated = authedApi(apiUrl, token).favoriteEvent(eventId)
        val events = authedApi(apiUrl, token).events()
        // The updated event goes first, replacing its old copy in the list.
        eventsState.value = listOf(updated) + events.filterNot { it.id == updated.id }
        return updated
    }
}
