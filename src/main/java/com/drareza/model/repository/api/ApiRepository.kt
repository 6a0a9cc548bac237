package com.drareza.model.repository.api

import com.drareza.Constant
import com.drareza.model.entity.ApiError
import com.drareza.service.IApiService
import com.google.gson.Gson
import org.json.JSONObject
import timber.log.Timber

/**
 * The response handling that the Api repositories share.
 */
abstract class ApiRepository(protected val apiService: IApiService) {

    /**
     * Shared flow of every call: connectivity pre-check (ERROR_NOT_REACHABLE), then state 1 is
     * success and its body goes through parser; another state or a body that does not parse is
     * ERROR_PARSE. The listener runs outside the parse guard, so its own exceptions are not
     * reported as parse errors.
     */
    protected fun <T> request(
        tag: String,
        send: (success: (String) -> Unit, error: (Int, String) -> Unit) -> Unit,
        parser: (JSONObject) -> T,
        successListener: (T) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // When offline the call fails at once with the fixed message "No connection", and nothing
        // is sent.
        if (!apiService.checkConnectivity()) {
            errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }
        // A success body is read only here, so a parser must not call the listener itself.
        send({ result ->
            runCatching {
                val json = JSONObject(result)
                // check() throws on any other state, and runCatching turns that into ERROR_PARSE.
                check(json.getInt("state") == Constant.API_SUCCESS_STATE)
                parser(json)
            }.onSuccess(successListener).onFailure {
                Timber.e("[${javaClass.simpleName}::$tag]: Parse error: ${it.message}")
                errorListener(Constant.ERROR_PARSE, "")
            }
        }, { _, error -> onApiError(error, errorListener) })
    }

    /**
     * Error bodies are ApiError JSON and their state and message are passed on; anything else is
     * passed on raw with ERROR_UNKNOWN.
     */
    protected fun onApiError(error: String, errorListener: (code: Int, error: String) -> Unit) {
        // Malformed JSON throws inside runCatching and falls back to ERROR_UNKNOWN with the raw
        // text. The transport's own status code was already dropped, so only the body decides the
        // code passed on.
        val apiError = runCatching { Gson().fromJson(error, ApiError::class.java) }.getOrNull()
        if (apiError != null) {
            errorListener(apiError.state, apiError.message)
        } else {
            errorListener(Constant.ERROR_UNKNOWN, error)
        }
    }
}
