/*
 * Sends every edited field of an event to the server, then refetches the list and puts the updated
 * event first; success and failure texts go to both message and onDone.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun saveEventUpdate(
    event: CyprusEvent,
    title: String,
    description: String,
    city: String,
    venue: String,
    startsAt: String,
    category: String,
    maxParticipants: Int,
    visibility: String,
    participantDetails: String,
    genderRestriction: String,
    ageRecommendation: Int,
    ageDelta: Int,
    onDone: (CyprusEvent?, String) -> Unit,
    apiUrl: MutableState<String>,
    token: MutableState<String>,
    events: MutableState<List<CyprusEvent>>,
    message: MutableState<String>
) {
    try {
        val client = authedApi(apiUrl, token)
        // Latitude and longitude are taken from the existing event, so this call never changes
        // them; all other fields come from the caller.
        val updated = client.updateEvent(
            event.id, title, description, city, venue, startsAt, category,
            maxParticipants, visibility, participantDetails,
            genderRestriction, ageRecommendation, ageDelta,
            event.latitude, event.longitude
        )
        val refreshed = client.events().filter { it.id != updated.id }
        events.value = listOf(updated) + refreshed
        val info = "Event aktualisiert."
        message.value = info
        onDone(updated, info)
    } catch (e: Exception) {
        val info = "Event konnte nicht aktualisiert werden: ${e.message}"
        message.value = info
        // Null signals failure, and events is left untouched when either updateEvent or events()
        // throws.
        onDone(null, info)
    }
}
