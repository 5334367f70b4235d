/*
 * Joins the given group through the authenticated API and returns the resulting CommunityGroup.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class JoinGroupRequest(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend operator fun invoke(groupId: String): CommunityGroup = authedApi(apiUrl, token).joinGroup(groupId)
}
