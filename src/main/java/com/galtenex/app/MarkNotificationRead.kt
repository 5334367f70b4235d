/*
 * Marks one notification as read by id and returns the server's string reply; exceptions are not
 * caught here.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal suspend fun markNotificationRead(
    notificationId: String,
    apiUrlState: MutableState<String>,
    tokenState: MutableState<String>,
): String {
    return authedApi(apiUrlState.value, tokenState.value).markNotificationRead(notificationId)
}
