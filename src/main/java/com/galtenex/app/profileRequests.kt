/*
 * Returns the ProfileChangeRequest list from the authedApi client's profileRequests call without
 * changing it.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun profileRequests(apiUrl: MutableState<String>, token: MutableState<String>): List<ProfileChangeRequest> {
    return authedApi(apiUrl, token).profileRequests()
}
