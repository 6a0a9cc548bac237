/*
 * Sends requests to enable or disable a beacon through an optional API service and reports the
 * outcome through callbacks. Both methods check connectivity before posting and report
 * ERROR_NOT_REACHABLE with "No connection" without sending anything. When the service is null,
 * neither method sends a request or calls either handler. Enabling reads the JSON reply and passes
 * a parsed Beacon on only when the state field equals API_SUCCESS_STATE and the data object can be
 * built into a Beacon. Otherwise it reports ERROR_PARSE with an empty message.
 */
package com.drareza.model.repository.api

import com.drareza.Constant
import com.drareza.model.entity.Beacon
import com.drareza.model.repository.IBeaconRepository
import com.drareza.service.IApiService
import org.json.JSONException
import org.json.JSONObject

class ApiBeaconRepository(private val apiService: IApiService?) : IBeaconRepository {

    private val URL_BEACON_ENABLE = "/beacon"
    private val URL_BEACON_DISABLE = "/beacon/disable"

    /**
     * The reply body is never read here, so any response that reaches the success callback counts
     * as completion.
     */
    override fun disableBeacon(completionHandler: () -> Unit, errorHandler: (Int, String) -> Unit) {
        apiService?.let {
            if (!apiService.checkConnectivity()) {
                errorHandler(Constant.ERROR_NOT_REACHABLE, "No connection")
            } else {
                // Error codes and messages from the service are passed to errorHandler unchanged.
                apiService.post(
                    URL_BEACON_DISABLE,
                    null,
                    null,
                    {
                        completionHandler()
                    },
                    { code, error ->
                        errorHandler(code, error)
                    },
                    false)
            }
        }
    }

    override fun enableBeacon(
        hours: Int,
        completionHandler: (Beacon) -> Unit,
        errorHandler: (Int, String) -> Unit
    ) {
        apiService?.let {
            if (!apiService.checkConnectivity()) {
                errorHandler(Constant.ERROR_NOT_REACHABLE, "No connection")
            } else {
                apiService.post(
                    URL_BEACON_ENABLE,
                    mapOf(Pair("hours", hours.toString())),
                    null,
                    {
                        try {
                            val json = JSONObject(it)
                            // getInt throws JSONException when "state" is missing or is not a
                            // number, and that is caught below as a parse error.
                            if (json.getInt("state") == Constant.API_SUCCESS_STATE) {
                                // get data
                                val beaconJs = json.getJSONObject("data")
                                // A null from Beacon.fromJson means the data object could not be
                                // turned into a Beacon, so it is reported as ERROR_PARSE.
                                Beacon.fromJson(beaconJs.toString())?.let {
                                    completionHandler(it)
                                } ?: run {
                                    errorHandler(Constant.ERROR_PARSE, "")
                                }
                            } else {
                                errorHandler(Constant.ERROR_PARSE, "")
                            }
                        } catch (_: JSONException) {
                            errorHandler(Constant.ERROR_PARSE, "")
                        }
                    },
                    { code, error ->
                        errorHandler(code, error)
                    },
                    false)
            }
        }
    }
}
