/*
 * Sends the given settings to the API and returns the settings object the server replies with, not
 * the input.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal suspend fun saveNotificationSettings(
    settings: NotificationSettings,
    apiUrlState: MutableState<String>,
    tokenState: MutableState<String>,
): NotificationSettings {
    return authedApi(apiUrlState.value, tokenState.value).saveNotificationSettings(settings)
}
