package com.galtenex.app

import androidx.compose.runtime.MutableState

// Zieht die angemeldeten Nutzer aus dem Backend.
suspend fun loadMembers(apiUrl: MutableState<String>, token: MutableState<String>): List<MemberProfile> =
    authedApi(apiUrl, token).members()
