package com.galtenex.app

import androidx.compose.runtime.MutableState

// Speichert die Eingabe zu einer Kachel in der Datenbank und meldet das Ergebnis ueber onDone.
suspend fun saveTileInputAndReport(
    detail: TileDetail,
    note: String,
    city: String,
    date: String,
    contactWish: String,
    onDone: (String) -> Unit,
    apiUrl: MutableState<String>,
    token: MutableState<String>,
) {
    // Exceptions become text instead of propagating, so onDone below is always called exactly once
    // with a result.
    val result = try {
        authedApi(apiUrl, token).saveTileInput(detail, note, city, date, contactWish)
        "In der Datenbank gespeichert."
    } catch (error: Exception) {
        "Konnte nicht speichern: ${error.message}"
    }
    onDone(result)
}
