package com.galtenex.app

import androidx.compose.runtime.MutableState

/** Lädt die als Favoriten gemerkten Nutzer. */
suspend fun loadFavoriteMembers(
    apiUrl: MutableState<String>,
    token: MutableState<String>,
): List<MemberProfile> = authedApi(apiUrl, token).favoriteMembers()
