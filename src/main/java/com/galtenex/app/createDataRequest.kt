/*
 * Passes type and details to the authedApi client's createDataRequest and returns its String
 * result.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun createDataRequest(type: String, details: String, apiUrl: MutableState<String>, token: MutableState<String>): String {
    return authedApi(apiUrl, token).createDataRequest(type, details)
}
