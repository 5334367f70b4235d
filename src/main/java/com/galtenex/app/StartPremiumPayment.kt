/*
 * Asks the API to prepare a payment for a tier, reloads the profile, and sets messageState to a
 * success or failure text.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal suspend fun startPremiumPayment(
    tier: String,
    apiUrlState: MutableState<String>,
    tokenState: MutableState<String>,
    userState: MutableState<UserProfile?>,
    messageState: MutableState<String>,
) {
    messageState.value = try {
        val api = authedApi(apiUrlState.value, tokenState.value)
        api.preparePayment(tier)
        // Reached only if preparePayment did not throw; if this call fails, the failure message is
        // shown.
        userState.value = api.me()
        "Zahlung ist vorbereitet. Premium wird erst nach bestaetigter Zahlung aktiv."
    } catch (e: Exception) {
        "Zahlung konnte nicht vorgemerkt werden: ${e.message}"
    }
}
