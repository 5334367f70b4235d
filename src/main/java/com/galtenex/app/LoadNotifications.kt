/*
 * Fetches notifications using the current API URL and token; any exception reaches the caller
 * unhandled.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal suspend fun loadNotifications(
    apiUrlState: MutableState<String>,
    tokenState: MutableState<String>,
): List<NotificationItem> {
    return authedApi(apiUrlState.value, tokenState.value).notifications()
}
