/*
 * Passes provider and tier, unchanged, to the authedApi client's createBillingCheckout and returns
 * the BillingReceipt it yields.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun createBillingCheckout(provider: String, tier: String, apiUrl: MutableState<String>, token: MutableState<String>): BillingReceipt {
    return authedApi(apiUrl, token).createBillingCheckout(provider, tier)
}
