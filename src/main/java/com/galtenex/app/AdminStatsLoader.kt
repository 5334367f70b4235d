package com.galtenex.app

import androidx.compose.runtime.MutableState

// Zieht die Admin-Auswertung aus dem Backend.
suspend fun loadAdminStats(apiUrl: MutableState<String>, token: MutableState<String>): AdminStats =
    authedApi(apiUrl, token).adminStats()
