/*
 * Takes no input beyond apiUrl and token and returns the NotificationItem from the client's
 * createTestNotification.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun createTestNotification(apiUrl: MutableState<String>, token: MutableState<String>): NotificationItem {
    return authedApi(apiUrl, token).createTestNotification()
}
