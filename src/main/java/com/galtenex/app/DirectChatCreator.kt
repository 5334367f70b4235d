/*
 * Creates a direct chat with the given user id through authedApi(apiUrl, token) and returns the
 * resulting ChatSummary.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class DirectChatCreator(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend fun create(targetUserId: String): ChatSummary = authedApi(apiUrl, token)
        .createDirectChat(targetUserId)
}
