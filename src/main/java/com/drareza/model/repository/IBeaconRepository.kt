/*
 * Declares beacon switching: enabling takes a number of hours and returns the Beacon, and
 * disabling returns nothing. Failures report an integer code and a message.
 */
package com.drareza.model.repository

import com.drareza.model.entity.Beacon

interface IBeaconRepository {

    fun enableBeacon(
        hours: Int,
        completionHandler: (beacon: Beacon) -> Unit,
        errorHandler: (code: Int, error: String) -> Unit
    )

    fun disableBeacon(
        completionHandler: () -> Unit,
        errorHandler: (code: Int, error: String) -> Unit
    )
}
