package com.drareza.model.repository.api

import com.drareza.model.entity.Update
import com.drareza.model.repository.IUpdateRepository
import com.drareza.service.IApiService

/**
 * Asks the API for the latest published Android version; UpdateInteractor compares it with the
 * installed one.
 */
class ApiUpdateRepository(apiService: IApiService) : ApiRepository(apiService), IUpdateRepository {

    private val URL_VERSION = "/version?platform=android"

    override fun checkVersion(
        successListener: (update: Update) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Only the "data" object of the answer goes to Update.fromJson; no parameters or headers
        // are sent besides the platform query.
        request("checkVersion", { s, e -> apiService.get(URL_VERSION, null, null, s, e) },
            { Update.fromJson(it.getJSONObject("data").toString()) }, successListener, errorListener)
    }
}
