/*
 * Unfavorites a member through the authenticated API, returning its String result and changing no
 * local state.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class UnfavoriteUserRequest(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend operator fun invoke(memberId: String): String =
        authedApi(apiUrl, token).unfavoriteUser(memberId)
}
