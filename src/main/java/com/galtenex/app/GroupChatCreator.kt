/*
 * Creates a titled group chat with the listed member ids through authedApi(apiUrl, token) and
 * returns its ChatSummary.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class GroupChatCreator(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend fun create(title: String, memberIds: List<String>): ChatSummary = authedApi(apiUrl, token)
        .createGroupChat(title, memberIds)
}
