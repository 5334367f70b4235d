package com.galtenex.app

import androidx.compose.runtime.MutableState

private suspend fun loadNotificationSettings(
    apiUrlState: MutableState<String>,
    tokenState: MutableState<String>,
): NotificationSettings {
    // URL and token are read at call time; errors reach the caller.
    return authedApi(apiUrlState.value, tokenState.value).notificationSettings()
}
