package com.galtenex.app

import androidx.compose.runtime.MutableState

/**
 * Provider and tier are passed through as plain strings, in that order.
 */
suspend fun createBillingCheckout(provider: String, tier: String, apiUrl: MutableState<String>, token: MutableState<String>): BillingReceipt {
    val client = authedApi(apiUrl, token)
    return client.createBillingCheckout(provider, tier)
}
