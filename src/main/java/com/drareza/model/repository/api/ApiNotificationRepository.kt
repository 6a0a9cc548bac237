package com.drareza.model.repository.api

import com.drareza.Constant
import com.drareza.model.entity.ApiError
import com.drareza.model.repository.INotificationRepository
import com.drareza.service.IApiService
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import timber.log.Timber

/**
 * Registers the device's push id with the backend, always tagged with platform "android".
 */
class ApiNotificationRepository(private val apiService: IApiService): INotificationRepository {
    val URL_UPDATE_ID = "/users/update-push-id"

    override fun updateInstanceId(id: String,
                                  successListener: (result: String) -> Unit,
                                  errorListener: (status: Int, message: String) -> Unit) {
        // No request is made offline. The caller gets ERROR_NOT_REACHABLE straight away.
        if(!apiService.checkConnectivity()) {
            errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }
        val params = mapOf(
            "id" to id,
            "platform" to "android"
        )
        apiService.post(URL_UPDATE_ID, params, null,
            { result -> Timber.i("[ApiNotificationRepository::updateInstanceId]: Result = $result"); successListener(result)},
            { statusCode, message ->
                Timber.i("[ApiNotificationRepository::updateInstanceId]: Error = $message");try {
                    // The error body is read as an ApiError, so the server's own state code and
                    // message replace the HTTP status; an empty body gives no ApiError and is
                    // passed on like a body that is not JSON.
                    val result: ApiError? = Gson().fromJson(message, ApiError::class.java)
                    errorListener(result?.state ?: Constant.ERROR_UNKNOWN, result?.message ?: message)
                } catch (th: JsonSyntaxException) {
                    // A body that is not valid JSON falls back to ERROR_UNKNOWN and passes the raw
                    // message through unchanged.
                    errorListener(Constant.ERROR_UNKNOWN, message)
                }}, useLocale = false)
    }
}
