package com.drareza.model.repository.api

import com.drareza.Constant
import com.drareza.model.entity.ApiError
import com.drareza.model.entity.Update
import com.drareza.model.repository.IUpdateRepository
import com.drareza.service.IApiService
import com.google.gson.Gson
import org.json.JSONObject
import timber.log.Timber

/**
 * Asks the API for the latest published Android version; UpdateInteractor compares it with the
 * installed one.
 */
class ApiUpdateRepository(private val apiService: IApiService) : IUpdateRepository {

    private val URL_VERSION = "/version?platform=android"

    override fun checkVersion(
        successListener: (update: Update) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        if (!apiService.checkConnectivity()) {
            errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }
        apiService.get(URL_VERSION, null, null, { result ->
            // Only state 1 is success; another state or a body that does not parse is
            // ERROR_PARSE. The listener runs outside the parse guard.
            runCatching {
                val json = JSONObject(result)
                check(json.getInt("state") == Constant.API_SUCCESS_STATE)
                Update.fromJson(json.getJSONObject("data").toString())
            }.onSuccess(successListener).onFailure {
                Timber.e("[ApiUpdateRepository::checkVersion]: Parse error: ${it.message}")
                errorListener(Constant.ERROR_PARSE, "")
            }
        }, { _, error ->
            // Error bodies are ApiError JSON; anything else is passed on raw with ERROR_UNKNOWN.
            val apiError = runCatching { Gson().fromJson(error, ApiError::class.java) }.getOrNull()
            if (apiError != null) {
                errorListener(apiError.state, apiError.message)
            } else {
                errorListener(Constant.ERROR_UNKNOWN, error)
            }
        })
    }
}
