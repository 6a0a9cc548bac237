/*
 * Runs three payment calls through IApiService: starting a purchase, checking its outcome and
 * fetching an ephemeral key. Each method sends a request to a fixed path, then parses the reply in
 * its success callback. A good reply is a JSON object whose "state" is 1 and whose "data" object
 * holds the payload. Results reach the caller only through the given listeners. checkPayment sends
 * the id of a Purchase, such as the one confirmPayment builds. Transport errors are read as an
 * ApiError body, or passed on as raw text if that body is not valid JSON.
 */
package com.drareza.model.repository.api

import com.drareza.Constant
import com.drareza.model.entity.ApiError
import com.drareza.model.entity.DrareZaProduct
import com.drareza.model.entity.Purchase
import com.drareza.model.entity.StripeEphemeralKey
import com.drareza.model.entity.UserPurchase
import com.drareza.model.repository.IPaymentRepository
import com.drareza.service.IApiService
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.json.JSONObject
import timber.log.Timber

/**
 * Implementação do [IPaymentRepository] por API.
 *
 * @property apiService Serviço de requisição API.
 */
class ApiPaymentRepository(private val apiService: IApiService?) : IPaymentRepository {

    /**
     * These paths go to apiService unchanged; confirm and check are sent with post, and the
     * ephemeral key with get.
     */
    val URL_CONFIRM_PAYMENT = "/users/purchase/complete"
    val URL_CHECK_PAYMENT = "/users/purchase/check"
    val URL_STRIPE_EPHEMERAL = "/users/ephemeral"

    override fun confirmPayment(product: DrareZaProduct, customerId: String,
                                successListener: OnSuccess<Purchase>,
                                errorListener: OnError) {

        // Amount in cents, rounded to avoid floating point truncation
        val amount = Math.round(product.price * 100).toInt()

        // The amount goes as a string in cents; for example, a price of 4.99 becomes "499". When
        // apiService is null nothing is sent and neither listener is ever called.
        apiService?.post(URL_CONFIRM_PAYMENT, mapOf("amount" to amount.toString(), "currency" to "eur", "storeId" to product.id.toString(), "customer" to customerId), null, successHandler = { result ->
            try {

                val jsonResult = JSONObject(result)
                // getInt throws when "state" is missing or not numeric, and the catch below
                // reports that as ERROR_UNKNOWN. A state other than 1 gives ERROR_PARSE instead.
                if (jsonResult.getInt("state") == 1) {
                    val data = jsonResult.getJSONObject("data")

                    // Any "error" key inside data counts as a failure even when state is 1. Its
                    // content is dropped, and the listener gets an empty message.
                    if (data.has("error"))
                        errorListener(Constant.ERROR_UNKNOWN, "")
                    else {
                        // Missing fields become empty strings rather than failures. A Purchase can
                        // therefore reach successListener with an empty id, which checkPayment
                        // would later send as is.
                        val clientSecret = if (data.has("client_secret")) data.getString("client_secret") else ""
                        val id = if (data.has("id")) data.getString("id") else ""

                        // An exception thrown by successListener itself is caught below and turned
                        // into an errorListener call. A caller can therefore receive both
                        // callbacks for one request.
                        successListener(Purchase().apply {
                            this.clientSecret = clientSecret
                            this.id = id
                        })
                    }

                } else {
                    Timber.e("[ApiPaymentRepository::confirmPayment]: Invalid state")
                    errorListener(Constant.ERROR_PARSE, "")
                }
            } catch (e: Exception) {
                Timber.e("[ApiPaymentRepository::confirmPayment]: Parse error: " + e.message)
                errorListener(Constant.ERROR_UNKNOWN, "")
            }
        }, errorHandler = { _, bodyError ->
            try {
                // The state and message of an ApiError body are forwarded. Only
                // JsonSyntaxException is caught, so a body that is not valid JSON goes to the
                // listener verbatim under ERROR_UNKNOWN.
                val gsonResult = Gson().fromJson(bodyError, ApiError::class.java)
                errorListener(gsonResult.state, gsonResult.message)
            } catch (e: JsonSyntaxException) {
                errorListener(Constant.ERROR_UNKNOWN, bodyError)
            }
        })
    }

    override fun checkPayment(product: DrareZaProduct, purchase: Purchase,
                              successListener: OnSuccess<UserPurchase>,
                              errorListener: OnError) {
        // Only the purchase id and the store id are sent; no amount or customer is included.
        apiService?.post(URL_CHECK_PAYMENT, mapOf("id" to purchase.id, "storeId" to product.id.toString()), null, successHandler = { result ->
            Timber.i("[ApiPaymentRepository::checkPayment]: Result = $result")

            try {

                val jsonResult = JSONObject(result)
                if (jsonResult.getInt("state") == 1) {
                    val data = jsonResult.getJSONObject("data")

                    if (data.has("error"))
                        errorListener(Constant.ERROR_UNKNOWN, "")
                    else {

                        // Gson maps the whole data object onto UserPurchase by field name, and
                        // fields absent from data are left unset.
                        val gsonResult = Gson().fromJson(data.toString(), UserPurchase::class.java)
                        successListener(gsonResult)
                    }
                } else {
                    Timber.e("[ApiPaymentRepository::checkPayment]: Invalid state")
                    errorListener(Constant.ERROR_PARSE, "")
                }
            } catch (e: Exception) {
                Timber.e("[ApiPaymentRepository::checkPayment]: Parse error: " + e.message)
                errorListener(Constant.ERROR_UNKNOWN, "")
            }
        }, errorHandler = { _, bodyError ->
            try {
                val gsonResult = Gson().fromJson(bodyError, ApiError::class.java)
                errorListener(gsonResult.state, gsonResult.message)
            } catch (e: JsonSyntaxException) {
                errorListener(Constant.ERROR_UNKNOWN, bodyError)
            }
        })
    }

    /**
     * No parameters are passed, so nothing in this call chooses which customer the key is for.
     */
    override fun getEphemeralKey(successListener: OnSuccess<StripeEphemeralKey>, errorListener: OnError) {
        apiService?.get(URL_STRIPE_EPHEMERAL, null, null, successHandler = { result ->
            // The response holds the ephemeral key secret, so it is not logged
            Timber.i("[ApiPaymentRepository::getEphemeralKey]: Result received")

            try {
                val jsonResult = JSONObject(result)
                if (jsonResult.getInt("state") == 1) {
                    val data = jsonResult.getJSONObject("data")

                    if (data.has("error"))
                        errorListener(Constant.ERROR_UNKNOWN, "")
                    else {

                        // raw keeps the full data object as a JSON string next to the mapped
                        // fields, including any that StripeEphemeralKey does not declare.
                        val gsonResult = Gson().fromJson(data.toString(), StripeEphemeralKey::class.java).apply {
                            this.raw = data.toString()
                        }

                        successListener(gsonResult)
                    }
                } else {
                    Timber.e("[ApiPaymentRepository::getEphemeralKey]: Invalid state")
                    errorListener(Constant.ERROR_PARSE, "")
                }
            } catch (e: Exception) {
                Timber.e("[ApiPaymentRepository::getEphemeralKey]: Parse error: " + e.message)
                errorListener(Constant.ERROR_UNKNOWN, "")
            }
        }, errorHandler = { _, bodyError ->
            try {
                val gsonResult = Gson().fromJson(bodyError, ApiError::class.java)
                errorListener(gsonResult.state, gsonResult.message)
            } catch (e: JsonSyntaxException) {
                errorListener(Constant.ERROR_UNKNOWN, bodyError)
            }
        })
    }
}
