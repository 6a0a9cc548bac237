/*
 * Wraps one Volley request queue to send HTTP calls and return results through success and error
 * callbacks. Each public verb builds a request with a private builder: a form or JSON string
 * request, a JSON-body request, a multipart upload, or a raw byte download. It then passes the
 * request to addToRequestQueue, which sets a tag, a retry policy and a no-cache flag before
 * enqueuing. URLs join the endpoint with an optional country segment, while downloads use the
 * separate resources endpoint. Per-call headers are merged with the shared fixedHeaders when the
 * request is sent, and every builder reduces Volley failures to a status code plus a response
 * string.
 */
package com.drareza.service

import android.content.Context
import android.net.ConnectivityManager
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.drareza.model.entity.ApiError
import com.drareza.vendor.volleyplus.request.SimpleMultiPartRequest
import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * The constructor is private, so instances come only from the companion's createInstance and are
 * reached afterwards through getInstance.
 */
class VolleyApiService private constructor(val context: Context, val endpoint: String, val endpointResources: String) : IApiService {

    /**
     * Null until the first request is queued, when getRequestQueue creates it from the stored
     * context.
     */
    private var requestQueue: RequestQueue? = null
    /**
     * Holds the most recent StringRequest queued with keep set to true; it is replaced on every
     * such call.
     */
    private var lastRequest: StringRequest? = null

    /**
     * Read inside each request's getHeaders when Volley dispatches the request, not when the
     * request is built, so a change made before dispatch still reaches a request that is already
     * queued.
     */
    override var fixedHeaders: MutableMap<String, String> = mutableMapOf()

    companion object {
        // Reading this through getInstance before createInstance has run throws
        // UninitializedPropertyAccessException, because the property is lateinit.
        lateinit var volleyInstance: VolleyApiService

        // A second call replaces the shared instance, and the new instance starts without a queue
        // and with empty fixedHeaders.
        fun createInstance(context: Context, endpoint: String, endpointResources: String) {
            volleyInstance = VolleyApiService(context, endpoint, endpointResources)
        }

        fun getInstance(): VolleyApiService {
            return volleyInstance
        }
    }

    override fun checkConnectivity(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A device with no active network makes activeNetworkInfo null, and the elvis operator
        // turns that into false.
        return connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false
    }

    override fun get(
            url: String,
            parameters: Map<String, String>?,
            headers: Map<String, String>?,
            successHandler: (response: String) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean) {
        // GET, PUT, PATCH and DELETE all use doRequest with isJson left false, so their parameters
        // go only through getParams and the default form-encoded body; nothing here appends them
        // to the URL.
        val stringRequest = doRequest(Request.Method.GET, url, headers, parameters, successHandler, errorHandler, useLocale)
        addToRequestQueue(stringRequest)
    }

    override fun put(
            url: String,
            parameters: Map<String, String>?,
            headers: Map<String, String>?,
            successHandler: (response: String) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean) {
        val stringRequest = doRequest(Request.Method.PUT, url, headers, parameters, successHandler, errorHandler, useLocale)
        addToRequestQueue(stringRequest)
    }

    override fun post(
            url: String,
            parameters: Map<String, String>?,
            headers: Map<String, String>?,
            successHandler: (response: String) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean) {

        // Only this overload passes isJson as true, so POST parameters are sent as a JSON object
        // with a JSON content type instead of form fields.
        val stringRequest = doRequest(Request.Method.POST, url, headers, parameters, successHandler, errorHandler, useLocale, true)
        addToRequestQueue(stringRequest)
    }

    override fun patch(
            url: String,
            parameters: Map<String, String>?,
            headers: Map<String, String>?,
            successHandler: (response: String) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean) {
        val stringRequest = doRequest(Request.Method.PATCH, url, headers, parameters, successHandler, errorHandler, useLocale)
        addToRequestQueue(stringRequest)
    }

    override fun delete(
            url: String,
            parameters: Map<String, String>?,
            headers: Map<String, String>?,
            successHandler: (response: String) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean) {
        val stringRequest = doRequest(Request.Method.DELETE, url, headers, parameters, successHandler, errorHandler, useLocale)
        addToRequestQueue(stringRequest)
    }

    override fun downloadFile(
            url: String,
            successHandler: (response: ByteArray) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean) {
        // Downloads ignore the main endpoint. doFileRequest builds the address from
        // endpointResources and uses useLocale only in the no-connection message.
        addToRequestQueue(doFileRequest(url, successHandler, errorHandler, useLocale))
    }

    override fun multipart(
            url: String,
            parameters: Map<String, Any?>?,
            headers: Map<String, String>?,
            successHandler: (response: String) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean) {
        // Parameter values may be Files or Strings; doMultipartRequest decides how each one is
        // attached.
        addToRequestQueue(doMultipartRequest(url, headers, parameters, successHandler, errorHandler, useLocale))
    }

    /**
     * The queue is created on the first call and reused after that.
     */
    private fun getRequestQueue(): RequestQueue? {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
        }

        return requestQueue
    }

    /**
     * This overload ignores its tag and enqueues the request as it is, without the tag, retry
     * policy or cache setting applied by the other overload.
     */
    private fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        getRequestQueue()?.add(request)
    }

    /**
     * Every public send method goes through this overload with keep defaulting to true.
     */
    private fun <T> addToRequestQueue(request: Request<T>, keep: Boolean = true) {
        request.tag = "VOLLEY"
        // Sets an initial timeout of 0 ms, one retry and a backoff multiplier of 1.0.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)

        // The string requests from doRequest and doJsonRequest pass this check; the byte request
        // from doFileRequest does not.
        if (keep && request is StringRequest) {
            lastRequest = request
        }

        // Caching is turned off for every request that goes through this overload.
        request.setShouldCache(false)

        getRequestQueue()?.add(request)
    }

    private fun cancelPendingRequests(tag: Any) {
        // Uses the field directly rather than getRequestQueue, so nothing happens if no request
        // has been queued yet; requests queued through addToRequestQueue with keep carry the tag
        // "VOLLEY".
        requestQueue?.cancelAll(tag)
    }

    /**
     * Both branches append relative directly, so relative must begin with a slash. With useLocale
     * false, endpoint E and "/items" give E + "/items".
     */
    private fun buildUrl(relative: String, useLocale: Boolean = true): String {
        if (!useLocale) {
            return endpoint + relative
        }

        // The device locale's region is lowercased. For example, "MX" becomes "mx", giving E +
        // "/mx/items", while "FR" or a locale with no region (an empty country) falls to "en",
        // giving E + "/en/items".
        var country = Locale.getDefault().country.lowercase(Locale.getDefault())

        // Spanish-speaking countries keep their own path; every other country falls back to English
        if (country != "es" &&
                country != "mx" &&
                country != "ar" &&
                country != "bo" &&
                country != "cl" &&
                country != "co" &&
                country != "cr" &&
                country != "cu" &&
                country != "do" &&
                country != "ec" &&
                country != "gq" &&
                country != "gt" &&
                country != "hn" &&
                country != "ni" &&
                country != "pa" &&
                country != "pe" &&
                country != "pr" &&
                country != "py" &&
                country != "sv" &&
                country != "uy" &&
                country != "ve") {
            country = "en"
        }

        return "$endpoint/$country$relative"
    }

    /**
     * The resources endpoint gets no country segment and no slash is added, so relative supplies
     * its own separators.
     */
    private fun buildResourcesUrl(relative: String): String {
        return endpointResources + relative
    }

    /**
     * Builds an anonymous StringRequest whose listeners call the given handlers. Its overrides
     * supply merged headers, the parameters, UTF-8 decoding of the response, and either a JSON or
     * a form body depending on isJson.
     */
    private fun doRequest(
            method: Int,
            url: String,
            headers: Map<String, String>?,
            parameters: Map<String, String>?,
            completionHandler: (result: String) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean = false,
            isJson: Boolean = false): StringRequest {
        Timber.i("[VolleyApiService::doRequest]: url = ${buildUrl(url, true)}")
        val responseListener = Response.Listener<String> { response ->
            Timber.d("[VolleyApiService::doRequest]: response: $response")
            completionHandler(response)
        }

        // With no networkResponse, the failure type alone picks the reported message. With a
        // networkResponse, the server's status code and raw body go to errorHandler unchanged.
        val errorListener = Response.ErrorListener { error ->
            if (error.networkResponse == null) {
                // The branches are tested in order. NoConnectionError extends NetworkError in
                // Volley, so it must be checked before the NetworkError branch or it would be
                // reported as a plain network error.
                if (error is TimeoutError) {
                    Timber.e("[VolleyApiService::doRequest]: timeout error")
                    errorHandler(-1, ApiError.create(-1, "Timeout"))
                } else if (error is NoConnectionError) {
                    Timber.e("[VolleyApiService::doRequest]: no connection error")
                    // A missing connection is reported with status 401, unlike the -1 used by the
                    // other no-response cases, and the message includes the URL built with the
                    // caller's useLocale.
                    errorHandler(401, ApiError.create(-1, "No connection error: ${buildUrl(url, useLocale)}"))
                } else if (error is AuthFailureError) {
                    Timber.e("[VolleyApiService::doRequest]: auth error")
                    errorHandler(-1, ApiError.create(-1, "Auth error"))
                } else if (error is ServerError) {
                    Timber.e("[VolleyApiService::doRequest]: server error")
                    errorHandler(-1, ApiError.create(-1, "Server error"))
                } else if (error is NetworkError) {
                    Timber.e("[VolleyApiService::doRequest]: network error")
                    errorHandler(-1, ApiError.create(-1, "Network error"))
                } else if (error is ParseError) {
                    Timber.e("[VolleyApiService::doRequest]: parse error")
                    errorHandler(-1, ApiError.create(-1, "Parser error"))
                } else {
                    Timber.e("[VolleyApiService::doRequest]: unknown error: ${error.message}")
                    // A failure of any other type uses its own message, which is asserted non-null
                    // here.
                    errorHandler(-1, ApiError.create(-1, error.message!!))
                }
            } else {
                // When a response exists but its data is null, or reading it throws, the handler
                // receives -1 and an ApiError string built with an empty message.
                try {
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        Timber.e("[VolleyApiService::doRequest]: error code ${error.networkResponse.statusCode}: ${String(error.networkResponse.data)}")
                        errorHandler(error.networkResponse.statusCode, String(error.networkResponse.data))
                    } else {
                        Timber.e("[VolleyApiService::doRequest]: unknown error: no networkmessage data")
                        errorHandler(-1, ApiError.create(-1, ""))
                    }
                } catch (e: Exception) {
                    Timber.e("[VolleyApiService::doRequest]: unknown error: ${e.message}")
                    errorHandler(-1, ApiError.create(-1, ""))
                }
            }
        }

        // The URL is fixed when the request is built, so a locale change after queuing does not
        // alter it.
        val stringRequest: StringRequest = object : StringRequest(method, buildUrl(url, useLocale), responseListener, errorListener) {

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                // fixedHeaders are added after the per-call headers, so the fixed value wins on a
                // shared key. A call passing Authorization "a" while fixedHeaders holds
                // Authorization "b" sends "b".
                val headersField = HashMap<String, String>()

                if (headers != null) {
                    headersField.putAll(headers)
                }

                if (fixedHeaders.isNotEmpty()) {
                    headersField.putAll(fixedHeaders)
                }

                Timber.d("[VolleyApiService::doRequest@getHeaders]: $headersField")

                return headersField
            }

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                // A fresh copy of parameters is returned on each call, so null parameters produce
                // an empty map rather than null.
                val map = HashMap<String, String>()

                if (parameters != null) {
                    map.putAll(parameters)
                }

                Timber.d("[VolleyApiService::doRequest@getParams]: $map")

                return map
            }

            override fun parseNetworkResponse(response: NetworkResponse?): Response<String?> {
                // The body is always decoded as UTF-8 whatever charset the server declares, and a
                // null response would throw at the assertion.
                return try {
                    Response.success(
                            String(response!!.data, Charset.forName("UTF-8")),
                            HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    Response.error(ParseError(e))
                } catch (e: JSONException) {
                    Response.error(ParseError(e))
                }
            }

            override fun getBodyContentType(): String {
                // The JSON content type is used only for POST from this builder; other verbs keep
                // Volley's form-encoded default.
                if (isJson) {
                    return String.format("application/json; charset=utf-8")
                } else {
                    return super.getBodyContentType()
                }
            }

            @Throws(AuthFailureError::class)
            override fun getBody(): ByteArray {
                if (isJson) {
                    return try {
                        // params is this request's own getParams result, so the same parameter map
                        // becomes a JSON object. For example, {"a" to "1"} is sent as {"a":"1"}; a
                        // JSON or encoding failure sends an empty body.
                        JSONObject(params).toString()?.toByteArray(charset("utf-8")) ?: ByteArray(0)
                    } catch (uee: JSONException) {
                        ByteArray(0)
                    } catch (uee: UnsupportedEncodingException) {
                        ByteArray(0)
                    }
                } else {
                    try {
                        // An IllegalStateException from the default form encoder is turned into an
                        // empty body instead of failing the request.
                        return super.getBody()
                    } catch (uee: IllegalStateException) {
                        return ByteArray(0)
                    }
                }
            }
        }

        return stringRequest
    }

    /**
     * Same listener and header handling as doRequest, but the body is the given JSONObject
     * serialized as text, and the content type is always JSON whatever the verb.
     */
    private fun doJsonRequest(
            method: Int,
            url: String,
            headers: Map<String, String>?,
            json: JSONObject,
            completionHandler: (result: String) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean = false): Request<String> {
        Timber.i("[VolleyApiService::doJsonRequest]: url = ${buildUrl(url, true)}")
        val responseListener = Response.Listener<String> { response ->
            Timber.d("[VolleyApiService::doJsonRequest]: response: $response")
            completionHandler(response)
        }

        val errorListener = Response.ErrorListener { error ->
            if (error.networkResponse == null) {
                if (error is TimeoutError) {
                    Timber.e("[VolleyApiService::doJsonRequest]: timeout error")
                    errorHandler(-1, ApiError.create(-1, "Timeout"))
                } else if (error is NoConnectionError) {
                    Timber.e("[VolleyApiService::doJsonRequest]: no connection error")
                    errorHandler(401, ApiError.create(-1, "No connection error: ${buildUrl(url, useLocale)}"))
                } else if (error is AuthFailureError) {
                    Timber.e("[VolleyApiService::doJsonRequest]: auth error")
                    errorHandler(-1, ApiError.create(-1, "Auth error"))
                } else if (error is ServerError) {
                    Timber.e("[VolleyApiService::doJsonRequest]: server error")
                    errorHandler(-1, ApiError.create(-1, "Server error"))
                } else if (error is NetworkError) {
                    Timber.e("[VolleyApiService::doJsonRequest]: network error")
                    errorHandler(-1, ApiError.create(-1, "Network error"))
                } else if (error is ParseError) {
                    Timber.e("[VolleyApiService::doJsonRequest]: parse error")
                    errorHandler(-1, ApiError.create(-1, "Parser error"))
                } else {
                    Timber.e("[VolleyApiService::doJsonRequest]: unknown error: ${error.message}")
                    errorHandler(-1, ApiError.create(-1, error.message!!))
                }
            } else {
                try {
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        Timber.e("[VolleyApiService::doJsonRequest]: error code ${error.networkResponse.statusCode}: ${String(error.networkResponse.data)}")
                        errorHandler(error.networkResponse.statusCode, String(error.networkResponse.data))
                    } else {
                        Timber.e("[VolleyApiService::doJsonRequest]: unknown error: no networkmessage data")
                        errorHandler(-1, ApiError.create(-1, ""))
                    }
                } catch (e: Exception) {
                    Timber.e("[VolleyApiService::doJsonRequest]: unknown error: ${e.message}")
                    errorHandler(-1, ApiError.create(-1, ""))
                }
            }
        }

        // getParams is not overridden here, so the only payload is the JSON supplied to this
        // builder.
        val stringRequest: StringRequest = object : StringRequest(method, buildUrl(url, useLocale), responseListener, errorListener) {

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headersField = HashMap<String, String>()

                if (headers != null) {
                    headersField.putAll(headers)
                }

                if (fixedHeaders.isNotEmpty()) {
                    headersField.putAll(fixedHeaders)
                }

                Timber.d("[VolleyApiService::doJsonRequest@getHeaders]: $headersField")

                return headersField
            }

            override fun parseNetworkResponse(response: NetworkResponse?): Response<String?> {
                return try {
                    Response.success(
                            String(response!!.data, Charset.forName("UTF-8")),
                            HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    Response.error(ParseError(e))
                } catch (e: JSONException) {
                    Response.error(ParseError(e))
                }
            }

            override fun getBodyContentType(): String {
                return String.format("application/json; charset=utf-8")
            }

            override fun getBody(): ByteArray? {
                return try {
                    // The JSONObject is serialized at send time, so changes made to it after the
                    // request is queued are included in the body.
                    val requestBody = json.toString()
                    Timber.i("requestBody = $requestBody")
                    Timber.i("requestBody = ${requestBody?.toByteArray(charset("utf-8"))}")
                    requestBody?.toByteArray(charset("utf-8")) ?: ByteArray(0)
                } catch (uee: JSONException) {
                    ByteArray(0)
                } catch (uee: UnsupportedEncodingException) {
                    ByteArray(0)
                }
            }
        }

        return stringRequest
    }

    /**
     * Always sends a POST to the URL built by buildUrl. The caller's map is turned into parts
     * before the request is returned.
     */
    private fun doMultipartRequest(
            url: String,
            headers: Map<String, String>?,
            parameters: Map<String, Any?>?,
            completionHandler: (result: String) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean): Request<String> {
        Timber.i("[VolleyApiService::doMultipartRequest]: url = ${buildUrl(url, useLocale)}")
        val responseListener = Response.Listener<String> { response ->
            completionHandler(response)
        }

        val errorListener = Response.ErrorListener { error ->
            if (error.networkResponse == null) {
                if (error is TimeoutError) {
                    Timber.e("[VolleyApiService::doMultipartRequest]: timeout error")
                    errorHandler(-1, ApiError.create(-1, "Timeout"))
                } else if (error is NoConnectionError) {
                    Timber.e("[VolleyApiService::doMultipartRequest]: no connection error")
                    errorHandler(401, ApiError.create(-1, "No connection error: ${buildUrl(url, useLocale)}"))
                } else if (error is AuthFailureError) {
                    Timber.e("[VolleyApiService::doMultipartRequest]: auth error")
                    errorHandler(-1, ApiError.create(-1, "Auth error"))
                } else if (error is ServerError) {
                    Timber.e("[VolleyApiService::doMultipartRequest]: server error")
                    errorHandler(-1, ApiError.create(-1, "Server error"))
                } else if (error is NetworkError) {
                    Timber.e("[VolleyApiService::doMultipartRequest]: network error")
                    errorHandler(-1, ApiError.create(-1, "Network error"))
                } else if (error is ParseError) {
                    Timber.e("[VolleyApiService::doMultipartRequest]: parse error")
                    errorHandler(-1, ApiError.create(-1, "Parser error"))
                } else {
                    Timber.e("[VolleyApiService::doMultipartRequest]: unknown error: ${error.message}")
                    errorHandler(-1, ApiError.create(-1, error.message!!))
                }
            } else {
                try {
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        Timber.e("[VolleyApiService::doMultipartRequest]: error code ${error.networkResponse.statusCode}: ${String(error.networkResponse.data)}")
                        errorHandler(error.networkResponse.statusCode, String(error.networkResponse.data))
                    } else {
                        Timber.e("[VolleyApiService::doMultipartRequest]: unknown error: no networkmessage data")
                        errorHandler(-1, ApiError.create(-1, ""))
                    }
                } catch (e: Exception) {
                    Timber.e("[VolleyApiService::doMultipartRequest]: unknown error: ${e.message}")
                    errorHandler(-1, ApiError.create(-1, ""))
                }
            }
        }

        // Only getHeaders is overridden, using the same merge as the other builders, where
        // fixedHeaders override per-call keys.
        val multipartRequest: SimpleMultiPartRequest = object : SimpleMultiPartRequest(Request.Method.POST, buildUrl(url, useLocale), responseListener, errorListener) {

            override fun getHeaders(): Map<String, String> {
                val headersField = HashMap<String, String>()

                if (headers != null) {
                    headersField.putAll(headers)
                }

                if (fixedHeaders.isNotEmpty()) {
                    headersField.putAll(fixedHeaders)
                }

                Timber.d("[VolleyApiService::doRequest@getHeaders]: $headersField")

                return headersField
            }
        }

        // Text values are UTF-8 encoded and carried as ISO-8859-1 characters in the multipart body
        parameters?.forEach {
            // Values that are neither File nor String, including null, are skipped without any
            // error. For a String, a value such as "ñ" encodes to two UTF-8 bytes and therefore
            // becomes two ISO-8859-1 characters.
            when (it.value) {
                is File -> multipartRequest.addFile(it.key, (it.value as File).path)
                is String -> multipartRequest.addMultipartParam(it.key, "text/plain", String((it.value as String).toByteArray(), Charsets.ISO_8859_1))
            }
        }

        // This log prints the request object's own toString, not the parameter map.
        Timber.i("Parameters: $multipartRequest")

        return multipartRequest
    }

    /**
     * Builds a GET request for raw bytes from the resources endpoint. Results go through
     * deliverResponse instead of a response listener, and error bodies that look like HTML pages
     * are replaced by a fixed JSON string.
     */
    private fun doFileRequest(
            url: String,
            completionHandler: (result: ByteArray) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean): Request<ByteArray> {
        Timber.i("[VolleyApiService::doFileRequest]: url = ${buildResourcesUrl(url)}")

        val errorListener = Response.ErrorListener { error ->
            if (error.networkResponse == null) {
                if (error is TimeoutError) {
                    Timber.e("[VolleyApiService::doFileRequest]: timeout error")
                    errorHandler(-1, ApiError.create(-1, "Timeout"))
                } else if (error is NoConnectionError) {
                    Timber.e("[VolleyApiService::doFileRequest]: no connection error")
                    // Although the download address comes from buildResourcesUrl, the message here
                    // is built from the main endpoint through buildUrl.
                    errorHandler(401, ApiError.create(-1, "No connection error: ${buildUrl(url, useLocale)}"))
                } else if (error is AuthFailureError) {
                    Timber.e("[VolleyApiService::doFileRequest]: auth error")
                    errorHandler(-1, ApiError.create(-1, "Auth error"))
                } else if (error is ServerError) {
                    Timber.e("[VolleyApiService::doFileRequest]: server error")
                    errorHandler(-1, ApiError.create(-1, "Server error"))
                } else if (error is NetworkError) {
                    Timber.e("[VolleyApiService::doFileRequest]: network error")
                    errorHandler(-1, ApiError.create(-1, "Network error"))
                } else if (error is ParseError) {
                    Timber.e("[VolleyApiService::doFileRequest]: parse error")
                    errorHandler(-1, ApiError.create(-1, "Parser error"))
                } else {
                    Timber.e("[VolleyApiService::doFileRequest]: unknown error: ${error.message}")
                    errorHandler(-1, ApiError.create(-1, error.message!!))
                }
            } else {
                try {
                    // A body containing "<!DOCTYPE html>" is replaced by a fixed state-404 JSON
                    // string, but the server's real status code is kept. For example, a 500 that
                    // returns an HTML page reaches the handler as 500 with that JSON.
                    if (!String(error.networkResponse.data).contains("<!DOCTYPE html>")) {
                        Timber.e("[VolleyApiService::doFileRequest]: error code ${error.networkResponse.statusCode}: ${String(error.networkResponse.data)}")
                        errorHandler(error.networkResponse.statusCode, String(error.networkResponse.data))
                    } else {
                        errorHandler(error.networkResponse.statusCode, "{\"state\":\"404\", \"msg\":\"\"}")
                    }
                } catch (e: Exception) {
                    // If decoding or reading the body throws, the same substitute JSON is sent
                    // with the response's status code.
                    errorHandler(error.networkResponse.statusCode, "{\"state\":\"404\", \"msg\":\"\"}")
                }
            }
        }

        // The raw bytes are passed on without any charset conversion, and cache headers are parsed
        // even though addToRequestQueue turns caching off.
        return object: Request<ByteArray>(Request.Method.GET, buildResourcesUrl(url), errorListener) {
            override fun parseNetworkResponse(response: NetworkResponse?): Response<ByteArray> {
                return Response.success(response!!.data, HttpHeaderParser.parseCacheHeaders(response))
            }

            override fun deliverResponse(response: ByteArray?) {
                /*REMEMBER! THIS HAPPENED ON MAIN THREAD, if you will save large data, do it on another thread*/
                if (response != null) {
                    /*GOOD PRACTICE IS TO MODIFY THIS FUNCTION TO RETURN RESPONSE IN PROPER FORMAT TO USE*/
                    completionHandler(response)
                } else {
                    // A null payload is reported as status -1 with an empty response string.
                    errorHandler(-1, "")
                }
            }
        }
    }

    /**
     * Sends the given JSONObject as the POST body through doJsonRequest, unlike the map-based
     * post, which serializes its parameters inside doRequest.
     */
    override fun post(
            url: String,
            json: JSONObject,
            headers: Map<String, String>?,
            successHandler: (result: String) -> Unit,
            errorHandler: (statusCode: Int, response: String) -> Unit,
            useLocale: Boolean) {
        addToRequestQueue(doJsonRequest(Request.Method.POST, url, headers, json, successHandler, errorHandler, useLocale))
    }
}
