/*
 * Sends chat messages and telemetry points to the server through the injected IApiService. Both
 * calls check connectivity before doing anything else, turn their arguments into a string map, add
 * optional keys only when the value is non-null, and post to their own path. A message result is
 * passed on as the raw response string. A point result is parsed as JSON, and its integer "data"
 * field goes to the success listener.
 */
package com.drareza.model.repository.api

import com.google.gson.JsonParseException
import com.drareza.Constant
import com.drareza.model.repository.IEctsRepository
import com.drareza.service.IApiService
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class ApiEctsRepository(private val apiService: IApiService): IEctsRepository {

    private val URL_MESSAGE = "/sendMessage"
    private val URL_ECTS = "/ects"

    override fun sendMessage(
        messageId: String,
        deviceId: String,
        chatId: String?,
        time: Long,
        type: String,
        text: String,
        latitude: Double,
        longitude: Double,
        successListener: (result: String) -> Unit,
        errorListener: (statusCode: Int, message: String) -> Unit
    ) {
        // When there is no connection, no request is built or sent: the error listener gets
        // ERROR_NOT_REACHABLE and the method returns at once.
        if(!apiService.checkConnectivity()) {
            errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }
        val params = hashMapOf<String, String>(
            "id" to messageId,
            "type" to type,
            "fromDevice" to deviceId,
            "fromTime" to time.toString(),
            "text" to text,
            "latitude" to latitude.toString(),
            "longitude" to longitude.toString(),
        )
        // A null chatId leaves the "chat" key out of the request rather than sending an empty
        // value.
        if (chatId != null) {
            params["chat"] = chatId
        }
        // The response string reaches successListener unparsed.
        apiService.post(URL_MESSAGE, params, null,
            { result -> successListener(result)},
            { statusCode, message -> errorListener(statusCode, message)})
    }

    override fun sendPoint(
        id: Int?,
        gMaxForce: Double,
        speedAvg: Float,
        status: String,
        latitude: Double,
        longitude: Double,
        forceX: Double,
        forceY: Double,
        forceZ: Double,
        speed: Float,
        mode: String,
        messageId: String?,
        successListener: (id: Int) -> Unit,
        errorListener: (statusCode: Int, message: String) -> Unit) {
        // The log runs before the connectivity check, so it is written even when the device is
        // offline.
        Timber.i("MAX G FORCE = $gMaxForce")
        if(!apiService.checkConnectivity()) {
            errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }
        val params = hashMapOf(
            "maxGForce" to gMaxForce.toString(),
            "speedAvg" to speedAvg.toString(),
            "status" to status,
            "latitude" to latitude.toString(),
            "longitude" to longitude.toString(),
            "forceGx" to forceX.toString(),
            "forceGy" to forceY.toString(),
            "forceGz" to forceZ.toString(),
            "speed" to speed.toString(),
            "mode" to mode
        )
        // The id and message_id keys are sent only when present, so a point with a null id is
        // posted without any "id" key.
        if (id != null) {
            params["id"] = id.toString()
        }
        if(messageId != null) {
            params["message_id"] = messageId
        }
        apiService.post(URL_ECTS, params, null,
            { result ->
                try {
                    val jsonResult = JSONObject(result)
                    // Both fields are required; a missing one fails the parse
                    jsonResult.getString("state")
                    jsonResult.getString("msg")
                    // For example, a body with state, msg and "data": 42 gives
                    // successListener(42); a non-integer or missing data throws JSONException
                    // instead.
                    val data = jsonResult.getInt("data")
                    Timber.i("[ApiEctsRepository::sendPoint]: Id = $data")
                    successListener(data)
                } catch (e: JSONException) {
                    // Every parse failure reaches the caller as status -1 with an empty message,
                    // so the caller cannot tell which field was missing.
                    errorListener(-1, "")
                }catch (ex: JsonParseException) {
                    errorListener(-1, "")
                }
            },
            { statusCode, message -> errorListener(statusCode, message)}, useLocale = false)
    }
}
