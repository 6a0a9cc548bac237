/*
 * Declares sending an instance id, answered with a device String or an error.
 */
package com.drareza.model.repository

interface INotificationRepository {

    fun updateInstanceId(
        id: String,
        successListener: (device: String) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )
}
