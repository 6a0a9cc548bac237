/*
 * Declares saving a user's chest information and maintenance data together in one call, which
 * reports a String on success or an integer code and message on failure.
 */
package com.drareza.model.repository

import com.drareza.model.entity.ChestInformation
import com.drareza.model.entity.ChestMaintenance
import com.drareza.model.entity.User

interface IChestRepository {

    fun saveChest(
        user: User,
        chestInformation: ChestInformation,
        chestMaintenance: ChestMaintenance,
        successListener: (String) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )
}
