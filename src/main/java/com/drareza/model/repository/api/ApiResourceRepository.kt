/*
 * Fetches bike brands, the models of a brand and the years of a model through the injected
 * IApiService, and hands results to caller callbacks instead of returning them. Each method checks
 * connectivity first, then issues a GET whose success body must be a JSON object with "state" and
 * "data" keys. A state other than API_SUCCESS_STATE still reaches successListener, but with an
 * empty list. Failures from the service are passed on through the ApiError mapping shared by all
 * three methods.
 */
package com.drareza.model.repository.api

import com.drareza.Constant
import com.drareza.model.entity.ApiError
import com.drareza.model.entity.BikeBrand
import com.drareza.model.entity.BikeModel
import com.drareza.model.entity.BikeYear
import com.drareza.model.repository.IResourceRepository
import com.drareza.service.IApiService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject

class ApiResourceRepository(private val apiService: IApiService) : IResourceRepository {

    /**
     * Relative paths handed to apiService.get; getBikeModels and getBikeYears add their query
     * string to them.
     */
    val URL_BRANDS = "/brands"
    val URL_MODELS = "/bikes"
    val URL_YEARS = "/bikes/years"

    override fun getBikeBrands(
        successListener: (brands: ArrayList<BikeBrand>) -> Unit,
        errorListener: (code: Int, message: String) -> Unit
    ) {
        // When offline, errorListener runs at once with ERROR_NOT_REACHABLE and no request is
        // sent.
        if (!apiService.checkConnectivity()) {
            errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }

        apiService.get(
            URL_BRANDS,
            null,
            null,
            { data ->
                try {
                    var brands: ArrayList<BikeBrand> = ArrayList()
                    val resp = JSONObject(data)
                    // A non-success state is not treated as an error: the empty list from above is
                    // delivered to successListener.
                    if (resp.getInt("state") == Constant.API_SUCCESS_STATE) {
                        val jsonArray = resp.getJSONArray("data")
                        // The TypeToken subclass keeps the BikeBrand element type that generic
                        // erasure would otherwise lose, so Gson builds BikeBrand objects.
                        brands = Gson().fromJson(
                            jsonArray.toString(),
                            object : TypeToken<ArrayList<BikeBrand>>() {
                            }.type
                        )
                    }

                    successListener(brands)
                } catch (e: JSONException) {
                    // A body that is not a JSON object, or that lacks "state" or "data", throws
                    // JSONException and is reported with code -1.
                    errorListener(-1, e.message.toString())
                }
            },
            { code, message ->
                val apiError: ApiError? = runCatching { Gson().fromJson(message, ApiError::class.java) }.getOrNull()
                // The error body is parsed as ApiError, and its state and message are passed on in
                // place of the transport code, which is ignored. A body that is empty or not JSON
                // is passed on raw with ERROR_UNKNOWN.
                errorListener(apiError?.state ?: Constant.ERROR_UNKNOWN, apiError?.message ?: message)
            }
        )
    }

    override fun getBikeModels(
        bikeBrand: BikeBrand,
        successListener: (models: ArrayList<BikeModel>) -> Unit,
        errorListener: (code: Int, message: String) -> Unit
    ) {

        if (!apiService.checkConnectivity()) {
            errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }

        // The brand name is concatenated as is, so a brand named Honda requests
        // "/bikes?brand=Honda".
        apiService.get(
            URL_MODELS + "?brand=" + bikeBrand.name,
            null,
            null,
            { data ->
                try {
                    var models: ArrayList<BikeModel> = ArrayList()
                    val resp = JSONObject(data)
                    // Unlike getBikeBrands, "data" is read before the state check, so a response
                    // without "data" goes to errorListener with -1 even when the state is not
                    // success.
                    val jsonArray = resp.getJSONArray("data")

                    if (resp.getInt("state") == Constant.API_SUCCESS_STATE) {

                        models = Gson().fromJson(
                            jsonArray.toString(),
                            object : TypeToken<ArrayList<BikeModel>>() {
                            }.type
                        )
                    }

                    successListener(models)
                } catch (e: JSONException) {
                    errorListener(-1, e.message.toString())
                }
            },
            { code, message ->
                val apiError: ApiError? = runCatching { Gson().fromJson(message, ApiError::class.java) }.getOrNull()
                // Same error mapping as in getBikeBrands.
                errorListener(apiError?.state ?: Constant.ERROR_UNKNOWN, apiError?.message ?: message)
            }
        )
    }

    override fun getBikeYears(
        bikeModel: BikeModel,
        successListener: (years: ArrayList<BikeYear>) -> Unit,
        errorListener: (code: Int, message: String) -> Unit
    ) {

        if (!apiService.checkConnectivity()) {
            errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }

        // For a model value of CBR this requests "/bikes/years?model=CBR".
        apiService.get(
            URL_YEARS + "?model=" + bikeModel.model,
            null,
            null,
            { data ->
                try {
                    var years: ArrayList<BikeYear> = ArrayList()
                    val resp = JSONObject(data)
                    val jsonArray = resp.getJSONArray("data")
                    if (resp.getInt("state") == Constant.API_SUCCESS_STATE) {
                        // Each element is turned into text with toString rather than parsed by
                        // Gson, so both 2019 and "2019" become the year "2019".
                        for (i in 0 until jsonArray.length()) {
                            val year = BikeYear()
                            year.year = jsonArray.get(i).toString()

                            years.add(year)
                        }
                    }
                    successListener(years)
                } catch (e: JSONException) {
                    errorListener(-1, e.message.toString())
                }
            },
            { code, message ->
                val apiError: ApiError? = runCatching { Gson().fromJson(message, ApiError::class.java) }.getOrNull()
                errorListener(apiError?.state ?: Constant.ERROR_UNKNOWN, apiError?.message ?: message)
            }
        )
    }
}
