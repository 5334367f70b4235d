/*
 * Fetches the notification settings with the current API URL and token, read once at call time.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal suspend fun loadNotificationSettings(
    apiUrlState: MutableState<String>,
    tokenState: MutableState<String>,
): NotificationSettings {
    return authedApi(apiUrlState.value, tokenState.value).notificationSettings()
}
