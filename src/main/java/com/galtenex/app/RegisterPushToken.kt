/*
 * Passes the stored device token to the API's push preparation call and returns its string reply.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

internal suspend fun registerPushToken(
    store: SessionStore,
    apiUrlState: MutableState<String>,
    tokenState: MutableState<String>,
): String {
    return authedApi(apiUrlState.value, tokenState.value).preparePush(store.deviceToken())
}
