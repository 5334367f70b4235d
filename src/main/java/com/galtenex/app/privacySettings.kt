/*
 * Returns the PrivacySettings that the authedApi client's privacySettings call yields, suspending
 * until it does.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun privacySettings(apiUrl: MutableState<String>, token: MutableState<String>): PrivacySettings {
    return authedApi(apiUrl, token).privacySettings()
}
