/*
 * Passes category, subject and body, in that order, to the authedApi client's createSupportTicket
 * and returns its String.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun createSupportTicket(category: String, subject: String, body: String, apiUrl: MutableState<String>, token: MutableState<String>): String {
    return authedApi(apiUrl, token).createSupportTicket(category, subject, body)
}
