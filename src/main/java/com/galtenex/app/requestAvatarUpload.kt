/*
 * Unpacks the payload into imageBase64, mimeType and filename, in that order, for the authedApi
 * client's requestAvatarUpload, and returns its ProfileChangeRequest.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState

suspend fun requestAvatarUpload(payload: AvatarUploadPayload, apiUrl: MutableState<String>, token: MutableState<String>): ProfileChangeRequest {
    return authedApi(apiUrl, token).requestAvatarUpload(payload.imageBase64, payload.mimeType, payload.filename)
}
