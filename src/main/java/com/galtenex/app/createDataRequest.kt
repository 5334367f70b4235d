package com.galtenex.app

import androidx.compose.runtime.MutableState

/**
 * Type and details go to the client unchanged; no validation happens here.
 */
suspend fun createDataRequest(type: String, details: String, apiUrl: MutableState<String>, token: MutableState<String>): String {
    val client = authedApi(apiUrl, token)
    return client.createDataRequest(type, details)
}
