package com.galtenex.app

import androidx.compose.runtime.MutableState

/** Schickt den Favoriten-Wunsch für einen Nutzer ans Backend und liefert dessen Profil zurück. */
suspend fun favoriteUser(
    memberId: String,
    apiUrl: MutableState<String>,
    token: MutableState<String>,
): MemberProfile = authedApi(apiUrl, token).favoriteUser(memberId)
