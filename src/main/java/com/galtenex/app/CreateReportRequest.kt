/*
 * Files a report naming an event and a user through the authenticated API, and returns the call's
 * String result to the caller unchanged.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal class CreateReportRequest(
    private val apiUrl: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend operator fun invoke(
        reportedEventId: String,
        reportedUserId: String,
        reason: String,
        details: String,
    ): String = authedApi(apiUrl, token).createReport(reportedEventId, reportedUserId, reason, details)
}
