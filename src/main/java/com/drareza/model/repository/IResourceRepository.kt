/*
 * Declares a three-level bike lookup: first brands, then the models of a chosen BikeBrand, then
 * the years of a chosen BikeModel. Each call after the first needs an item from the previous list,
 * and results arrive as ArrayLists.
 */
package com.drareza.model.repository

import com.drareza.model.entity.BikeBrand
import com.drareza.model.entity.BikeModel
import com.drareza.model.entity.BikeYear

interface IResourceRepository {

    fun getBikeBrands(
        successListener: (list: ArrayList<BikeBrand>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun getBikeModels(
        bikeBrand: BikeBrand,
        successListener: (list: ArrayList<BikeModel>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun getBikeYears(
        bikeModel: BikeModel,
        successListener: (list: ArrayList<BikeYear>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )
}
