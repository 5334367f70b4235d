/*
 * Loads chat summaries through chats() on authedApi(apiUrl, token), which each load calls again.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class ChatsLoader(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend fun load(): List<ChatSummary> = authedApi(apiUrl, token).chats()
}
