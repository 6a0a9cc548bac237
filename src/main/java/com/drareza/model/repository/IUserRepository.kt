/*
 * Declares account and profile operations: token login, logout, password reset, registration,
 * profile edit and fetch, QR assignment, phone verification, image archive changes and location
 * updates. Every method except logout reports through a success callback and an error callback
 * with an integer code and a message. logout takes and returns nothing.
 */
package com.drareza.model.repository

import com.drareza.model.entity.ImageArchive
import com.drareza.model.entity.SosQr
import com.drareza.model.entity.User
import java.io.File

interface IUserRepository {

    /**
     * Exchanges an email and password for a token String; getUser takes a token in the same String
     * form.
     */
    fun getToken(
        email: String,
        password: String,
        successListener: (token: String) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun logout()

    fun resetPassword(
        email: String,
        successListener: (email: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun register(
        email: String,
        password: String,
        successListener: (user: User) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun editProfile(
        user: User,
        successListener: (user: User) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun getUser(
        token: String,
        successListener: (user: User) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Success may carry a null SosQr.
     */
    fun assignQr(
        code: String,
        successListener: (user: SosQr?) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * The phone number is split into an integer prefix and a Long number, and checkPhoneCode then
     * takes the received integer code.
     */
    fun requestPhoneCode(
        prefix: Int,
        phone: Long,
        successListener: (phone: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun checkPhoneCode(
        code: Int,
        successListener: (phone: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Both archive calls answer with an ArrayList of ImageArchive rather than a single item.
     */
    fun saveImageArchive(
        imageArchive: File,
        successListener: (imageArchive: ArrayList<ImageArchive>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun deleteImageArchive(
        imageArchive: ImageArchive,
        successListener: (imageArchive: ArrayList<ImageArchive>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Sends coordinates together with country and region Strings, answered with a Boolean.
     */
    fun updateLocation(
        latitude: Double,
        longitude: Double,
        country: String,
        region: String,
        successListener: (location: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )
}
