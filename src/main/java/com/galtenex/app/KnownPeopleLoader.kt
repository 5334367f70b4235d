package com.galtenex.app

import androidx.compose.runtime.MutableState

/** Lädt die bekannten Personen. */
suspend fun loadKnownPeople(
    apiUrl: MutableState<String>,
    token: MutableState<String>,
): List<MemberProfile> = authedApi(apiUrl, token).knownPeople()
