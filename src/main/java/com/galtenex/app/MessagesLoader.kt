/*
 * Loads the messages of one chat, by id, through messages() on authedApi(apiUrl, token), called
 * again on each load.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class MessagesLoader(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend fun load(chatId: String): List<ChatMessage> = authedApi(apiUrl, token).messages(chatId)
}
