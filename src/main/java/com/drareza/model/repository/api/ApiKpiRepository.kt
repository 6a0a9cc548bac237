/*
 * Registers a user action with the server by posting its numeric type and timezone, plus an
 * optional resource, to the KPI path.
 */
package com.drareza.model.repository.api

import com.drareza.model.repository.IKpiRepository
import com.drareza.service.IApiService

class ApiKpiRepository(private val apiService: IApiService): IKpiRepository {
    val URL_REGISTER = "/kpi/register-action"

    override fun registerEvent(
        type: Int,
        resource: String?,
        timezone: String,
        token: String?,
        successListener: (result: Boolean) -> Unit,
        errorListener: (statusCode: Int, message: String) -> Unit
    ) {
        val params = hashMapOf<String, String>(
            "action" to type.toString(),
            "timezone" to timezone
        )
        if(resource != null) {
            params["resource"] = resource
        }
        // A non-null token is written into the service's fixedHeaders under "Authentication" and
        // stays in that map after this call. A null token leaves any earlier value in place.
        if(token != null) {
            apiService.fixedHeaders["Authentication"] = token
        }
        // The response body is ignored, so any successful post reports true.
        apiService.post(URL_REGISTER, params, null,
            { result -> successListener(true)},
            { statusCode, message -> errorListener(statusCode, message)}, useLocale = false
        )
    }
}
