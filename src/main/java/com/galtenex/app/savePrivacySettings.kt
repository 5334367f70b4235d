/*
 * Hands settings to the authedApi client's savePrivacySettings and returns the PrivacySettings
 * that call gives back.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun savePrivacySettings(settings: PrivacySettings, apiUrl: MutableState<String>, token: MutableState<String>): PrivacySettings {
    return authedApi(apiUrl, token).savePrivacySettings(settings)
}
