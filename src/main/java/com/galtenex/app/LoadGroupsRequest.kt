/*
 * Fetches the list of community groups through the authenticated API, with no local caching.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class LoadGroupsRequest(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend operator fun invoke(): List<CommunityGroup> = authedApi(apiUrl, token).groups()
}
