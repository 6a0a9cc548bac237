package com.drareza.vendor.volleyplus.request

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * A Volley request that posts multipart/form-data built from the file and text parts added to it,
 * and hands the response body to the listener as a UTF-8 string.
 */
open class SimpleMultiPartRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : Request<String>(method, url, errorListener) {

    /**
     * The boundary must not occur inside any part's bytes. It is taken from the clock when the
     * request is built.
     */
    private val boundary = "----multipart" + System.currentTimeMillis()
    /**
     * Insertion-ordered maps keep the parts in the order they were added. Adding the same key
     * again replaces the earlier value.
     */
    private val files = LinkedHashMap<String, String>()
    private val params = LinkedHashMap<String, Pair<String, String>>()

    fun addFile(key: String, path: String) {
        files[key] = path
    }

    /**
     * The value's characters are written as ISO-8859-1 bytes, so a caller can pass pre-encoded text.
     */
    fun addMultipartParam(key: String, contentType: String, value: String) {
        params[key] = Pair(contentType, value)
    }

    override fun getBodyContentType(): String = "multipart/form-data; boundary=$boundary"

    override fun getBody(): ByteArray {
        val body = ByteArrayOutputStream()
        fun write(text: String) = body.write(text.toByteArray(Charsets.ISO_8859_1))
        // Text parts are always written before file parts, whatever order they were added in.
        params.forEach { (key, part) ->
            write("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\nContent-Type: ${part.first}\r\n\r\n${part.second}\r\n")
        }
        files.forEach { (key, path) ->
            val file = File(path)
            write("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"; filename=\"${file.name}\"\r\nContent-Type: application/octet-stream\r\n\r\n")
            // The whole file is read into memory here, and a missing or unreadable file throws.
            body.write(file.readBytes())
            write("\r\n")
        }
        // The closing delimiter is the boundary with two trailing dashes.
        write("--$boundary--\r\n")
        return body.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return Response.success(String(response.data, Charsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: String) {
        listener.onResponse(response)
    }
}
