/*
 * Declares registering one event by integer type, with an optional resource, a timezone and an
 * optional token.
 */
package com.drareza.model.repository

interface IKpiRepository {
    fun registerEvent(
        type: Int,
        resource: String?,
        timezone: String,
        token: String?,
        successListener: (response: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )
}
