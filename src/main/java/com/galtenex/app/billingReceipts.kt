/*
 * Suspends until the authedApi client for apiUrl and token returns its list of billing receipts.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun billingReceipts(apiUrl: MutableState<String>, token: MutableState<String>): List<BillingReceipt> {
    return authedApi(apiUrl, token).billingReceipts()
}
