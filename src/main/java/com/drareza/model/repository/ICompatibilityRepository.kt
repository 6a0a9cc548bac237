/*
 * Declares a single lookup of a stored token, which may be null.
 */
package com.drareza.model.repository

interface ICompatibilityRepository {

    fun getToken(): String?
}
