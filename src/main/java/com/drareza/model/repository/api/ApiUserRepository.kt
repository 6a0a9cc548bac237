/*
 * Implements the user calls of the API. Each method builds its parameters and hands request() a
 * lambda that calls apiService with the s and e callbacks, a parser that turns the answer
 * JSONObject into the result, and the caller's listeners. The session token is shared state in
 * apiService.fixedHeaders: getToken and getUser put it there, and logout takes it out. Calls that
 * pass null headers, such as editProfile or assignQr, send only what fixedHeaders holds at that
 * moment.
 */
package com.drareza.model.repository.api

import com.drareza.model.entity.ImageArchive
import com.drareza.model.entity.SosQr
import com.drareza.model.entity.User
import com.drareza.model.repository.IUserRepository
import com.drareza.service.IApiService
import com.google.gson.Gson
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Answers are the usual {"state","msg","data"} envelope: state 1 is success, any other state or an
 * unreadable body is ERROR_PARSE, and error bodies are read as ApiError.
 */
class ApiUserRepository(apiService: IApiService) : ApiRepository(apiService), IUserRepository {

    /**
     * Paths are passed to apiService as they are; URL_IMAGE_ARCHIVES is also the prefix of the
     * per-archive delete path, e.g. "/users/image-archives/7" for id 7.
     */
    private val URL_LOGIN = "/users/login"
    private val URL_LOGOUT = "/users/logout"
    private val URL_RESET_PASSWORD = "/users/password/reset"
    private val URL_REGISTER = "/users/register"
    private val URL_PROFILE = "/users/profile"
    private val URL_ME = "/users/me"
    private val URL_QR = "/users/qr"
    private val URL_PHONE_REQUEST = "/users/phone/request"
    private val URL_PHONE_CHECK = "/users/phone/check"
    private val URL_IMAGE_ARCHIVES = "/users/image-archives"
    private val URL_LOCATION = "/users/location"

    /**
     * Key under which the token lives in apiService.fixedHeaders; logout reads it back from there
     * with the same key.
     */
    private val HEADER_AUTHENTICATION = "Authentication"

    override fun getToken(
        email: String,
        password: String,
        successListener: (token: String) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The parser reads data.token, and the header is set only in the success callback, so a
        // failed login leaves any earlier header untouched.
        request("getToken", { s, e ->
            apiService.post(URL_LOGIN, mapOf("email" to email, "password" to password), null, s, e) },
            { it.getJSONObject("data").getString("token") }, { token: String ->
                // Every later request of the session carries the token.
                apiService.fixedHeaders[HEADER_AUTHENTICATION] = token
                // The header is already in place here, so a request started from this listener
                // carries the token.
                successListener(token)
            }, errorListener)
    }

    override fun logout() {
        // The token goes with this last request only; it is dropped at once so that a new login
        // is not undone by a late answer.
        val headers = apiService.fixedHeaders.remove(HEADER_AUTHENTICATION)?.let { mapOf(HEADER_AUTHENTICATION to it) }
        // Offline, the session still ends locally because the header was removed above; only the
        // server call is skipped.
        if (!apiService.checkConnectivity()) return
        // headers is null when no token was stored, and the logout is then posted without
        // Authentication; the outcome is only logged, since logout has no listeners.
        apiService.post(URL_LOGOUT, null, headers,
            { Timber.i("[ApiUserRepository::logout]: Done") },
            { code, error -> Timber.e("[ApiUserRepository::logout]: Code error = $code; Message = $error") })
    }

    override fun resetPassword(
        email: String,
        successListener: (email: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The answer's data is not read, so the parser just reports true once request() accepts
        // the envelope.
        request("resetPassword", { s, e -> apiService.post(URL_RESET_PASSWORD, mapOf("email" to email), null, s, e) },
            { true }, successListener, errorListener)
    }

    override fun register(
        email: String,
        password: String,
        successListener: (user: User) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Registering returns the user from data but sets no token header; that happens only in
        // getToken or getUser.
        request("register", { s, e ->
            apiService.post(URL_REGISTER, mapOf("email" to email, "password" to password), null, s, e) },
            { parseUser(it) }, successListener, errorListener)
    }

    override fun editProfile(
        user: User,
        successListener: (user: User) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Contacts travel as one string field holding a JSON array, e.g.
        // [{"name":"A","phone":"1"}].
        val contacts = JSONArray()
        for (contact in user.contacts) {
            // Null entries are skipped, so a list of only nulls is sent as "[]".
            contact?.let { contacts.put(JSONObject().put("name", it.name).put("phone", it.phone)) }
        }
        // Null values are left out of the multipart body; a File becomes a file part.
        val parameters = mapOf<String, Any?>(
            "name" to user.name,
            "healthinfo1" to user.healthInfo1,
            "healthinfo2" to user.healthInfo2,
            "phone_number" to user.userPhone.phone.toString(),
            "phone_country_code" to user.userPhone.prefix.toString(),
            "sex_gender" to user.sexGender,
            "date_of_birth" to user.dateOfBirth,
            "nif" to user.nif,
            "country" to user.country,
            "province" to user.province,
            "city" to user.city,
            "postal_code" to user.postalCode,
            "address" to user.address,
            "contacts" to contacts.toString(),
            "brand" to user.selectedBike?.name,
            "model" to user.selectedBike?.selectedModel?.model,
            "year" to user.selectedBike?.selectedModel?.selectedBikeYear?.year,
            "photo" to user.picture
        )
        // Multipart is needed because "photo" may hold a File; the answer's data is the updated
        // user.
        request("editProfile", { s, e -> apiService.multipart(URL_PROFILE, parameters, null, s, e) },
            { parseUser(it) }, successListener, errorListener)
    }

    override fun getUser(
        token: String,
        successListener: (user: User) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The given token replaces any Authentication value already in fixedHeaders.
        request("getUser", { s, e ->
            // A stored token starts the session as well, so it becomes a fixed header here.
            apiService.fixedHeaders[HEADER_AUTHENTICATION] = token
            apiService.get(URL_ME, null, null, s, e)
        }, { parseUser(it) }, successListener, errorListener)
    }

    override fun assignQr(
        code: String,
        successListener: (user: SosQr?) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        request("assignQr", { s, e -> apiService.post(URL_QR, mapOf("code" to code), null, s, e) }, {
            // A JSON null data gives the listener null instead of a parse failure; an object is
            // mapped by Gson.
            if (it.isNull("data")) null else Gson().fromJson(it.getJSONObject("data").toString(), SosQr::class.java)
        }, successListener, errorListener)
    }

    override fun requestPhoneCode(
        prefix: Int,
        phone: Long,
        successListener: (phone: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Both numbers are sent as decimal strings, e.g. prefix 34 and phone 600000000 become "34"
        // and "600000000".
        val parameters = mapOf("phone_country_code" to prefix.toString(), "phone_number" to phone.toString())
        request("requestPhoneCode", { s, e -> apiService.post(URL_PHONE_REQUEST, parameters, null, s, e) },
            { true }, successListener, errorListener)
    }

    override fun checkPhoneCode(
        code: Int,
        successListener: (phone: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The code is an Int, so it is sent in decimal with no leading zeros.
        request("checkPhoneCode", { s, e ->
            apiService.post(URL_PHONE_CHECK, mapOf("code" to code.toString()), null, s, e) },
            { true }, successListener, errorListener)
    }

    override fun saveImageArchive(
        imageArchive: File,
        successListener: (imageArchive: ArrayList<ImageArchive>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // A single file goes under "photo"; the answer carries the whole archive list, not just
        // the new entry.
        request("saveImageArchive", { s, e ->
            apiService.multipart(URL_IMAGE_ARCHIVES, mapOf<String, Any?>("photo" to imageArchive), null, s, e) },
            { parseImageArchives(it) }, successListener, errorListener)
    }

    override fun deleteImageArchive(
        imageArchive: ImageArchive,
        successListener: (imageArchive: ArrayList<ImageArchive>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The archive is named by its id in the path; the answer is the remaining list, parsed the
        // same way.
        request("deleteImageArchive", { s, e ->
            apiService.delete("$URL_IMAGE_ARCHIVES/${imageArchive.id}", null, null, s, e) },
            { parseImageArchives(it) }, successListener, errorListener)
    }

    override fun updateLocation(
        latitude: Double,
        longitude: Double,
        country: String,
        region: String,
        successListener: (location: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Coordinates use Double.toString, e.g. 40.4168 is sent as "40.4168".
        val parameters = mapOf(
            "latitude" to latitude.toString(),
            "longitude" to longitude.toString(),
            "country" to country,
            "region" to region
        )
        request("updateLocation", { s, e -> apiService.post(URL_LOCATION, parameters, null, s, e) },
            { true }, successListener, errorListener)
    }

    /**
     * getJSONObject throws JSONException when data is missing or not an object; that is the
     * unreadable-body case the class comment counts as ERROR_PARSE.
     */
    private fun parseUser(json: JSONObject): User =
        Gson().fromJson(json.getJSONObject("data").toString(), User::class.java)

    private fun parseImageArchives(json: JSONObject): ArrayList<ImageArchive> {
        val archives = ArrayList<ImageArchive>()
        // data must be an array here; an empty array gives an empty list.
        val data = json.getJSONArray("data")
        for (i in 0 until data.length()) {
            // Entries for which ImageArchive.fromJson returns null are dropped, so the list can be
            // shorter than the array.
            ImageArchive.fromJson(data.getJSONObject(i))?.let { archives.add(it) }
        }
        return archives
    }
}
