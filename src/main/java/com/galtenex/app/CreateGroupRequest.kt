/*
 * Creates a community group through the authenticated API, passing the shared apiUrl and token
 * states to authedApi on each invocation.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class CreateGroupRequest(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend operator fun invoke(
        title: String,
        description: String,
        city: String,
        category: String,
        visibility: String,
    ): CommunityGroup = authedApi(apiUrl, token).createGroup(title, description, city, category, visibility)
}
