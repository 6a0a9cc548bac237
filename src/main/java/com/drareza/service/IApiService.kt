/*
 * HTTP client contract whose request methods return nothing and report through callbacks.
 * successHandler receives the response body as text, or as bytes for downloads, and errorHandler
 * receives an Int code with a message. fixedHeaders is held on the service itself, and
 * checkConnectivity answers synchronously with a Boolean.
 */
package com.drareza.service

import org.json.JSONObject

interface IApiService {

    // <editor-fold desc="Functions">

    fun get(
        url: String,
        parameters: Map<String, String>?,
        headers: Map<String, String>?,
        successHandler: (String) -> Unit,
        errorHandler: (Int, String) -> Unit,
        useLocale: Boolean = true
    )

    /**
     * Unlike the other request methods, parameter values are Any?, so non-text values and nulls
     * can be passed.
     */
    fun multipart(
        url: String,
        parameters: Map<String, Any?>?,
        headers: Map<String, String>?,
        successHandler: (String) -> Unit,
        errorHandler: (Int, String) -> Unit,
        useLocale: Boolean = true
    )

    fun post(
        url: String,
        parameters: Map<String, String>?,
        headers: Map<String, String>?,
        successHandler: (String) -> Unit,
        errorHandler: (Int, String) -> Unit,
        useLocale: Boolean = true
    )

    /**
     * Overload that takes a JSONObject body in place of a parameter map.
     */
    fun post(
        url: String,
        json: JSONObject,
        headers: Map<String, String>?,
        successHandler: (String) -> Unit,
        errorHandler: (Int, String) -> Unit,
        useLocale: Boolean = true
    )

    fun put(
        url: String,
        parameters: Map<String, String>?,
        headers: Map<String, String>?,
        successHandler: (String) -> Unit,
        errorHandler: (Int, String) -> Unit,
        useLocale: Boolean = true
    )

    fun patch(
        url: String,
        parameters: Map<String, String>?,
        headers: Map<String, String>?,
        successHandler: (String) -> Unit,
        errorHandler: (Int, String) -> Unit,
        useLocale: Boolean = true
    )

    fun delete(
        url: String,
        parameters: Map<String, String>?,
        headers: Map<String, String>?,
        successHandler: (String) -> Unit,
        errorHandler: (Int, String) -> Unit,
        useLocale: Boolean = true
    )

    /**
     * Mutable and replaceable as a whole; being on the service rather than per call, it outlives
     * single requests.
     */
    var fixedHeaders: MutableMap<String, String>

    fun checkConnectivity(): Boolean

    /**
     * useLocale has no default here, so every caller must choose it, and no parameters or headers
     * can be passed.
     */
    fun downloadFile(
        url: String,
        successHandler: (ByteArray) -> Unit,
        errorHandler: (Int, String) -> Unit,
        useLocale: Boolean
    )

    // </editor-fold>
}
