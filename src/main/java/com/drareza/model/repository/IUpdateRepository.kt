/*
 * Declares the version check, answered with an Update or an error code and message.
 */
package com.drareza.model.repository

import com.drareza.model.entity.Update

interface IUpdateRepository {

    fun checkVersion(
        successListener: (update: Update) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )
}
