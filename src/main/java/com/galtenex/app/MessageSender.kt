/*
 * Sends a message body to a chat, by id, through authedApi(apiUrl, token) and returns the
 * resulting ChatMessage.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class MessageSender(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend fun send(chatId: String, body: String): ChatMessage = authedApi(apiUrl, token).sendMessage(chatId, body)
}
