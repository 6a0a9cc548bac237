/*
 * Loads bike brands, models and years through the resource repository and keeps them in a shared
 * in-memory tree. Brands replace the cache on each load, models are attached to the cached brand
 * of the same name, and years to the matching cached model. The cache only fills in that order:
 * models fetched before brands, or years fetched before models, reach the listener but are not
 * stored. Each request reports success, an unreachable service, or another error with its message.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.entity.BikeBrand
import com.drareza.model.entity.BikeModel
import com.drareza.model.entity.BikeYear
import com.drareza.model.repository.IResourceRepository
import com.drareza.service.IPreferencesService

import timber.log.Timber

class ResourceInteractor(val preferencesService: IPreferencesService,
                         val resourceRepository: IResourceRepository) {

    /**
     * Shared by all instances, and getBikeBrandByPosition reads it without an instance.
     */
    companion object Cache {
        var bikes: List<BikeBrand> = ArrayList<BikeBrand>()
        /**
         * Returns null when position is at or beyond the list size; with three brands, position 3
         * gives null.
         */
        fun getBikeBrandByPosition(position: Int): BikeBrand? {
            if (position < bikes.size) return bikes[position] else return null
        }
    }

    fun getBikes(onGetBikeBrandsListener: OnGetBikeBrandsListener) {
        resourceRepository.getBikeBrands({ bikes: ArrayList<BikeBrand> ->
            Timber.i("[ResourceInteractor::getBikeBrands]: Bikes = ${bikes.size}")
            // Replaces the whole cache, which drops any models and years attached to the previous
            // brand objects.
            Cache.bikes = bikes
            onGetBikeBrandsListener.onSuccessBikeBrands(bikes)
        }, { code: Int, message: String ->
            Timber.e("[ResourceInteractor::getBikeBrands]: Code error = $code; Message = $message")
            // Only ERROR_NOT_REACHABLE is told apart; any other code is reported by its message
            // alone.
            if (code == Constant.ERROR_NOT_REACHABLE)
                onGetBikeBrandsListener.onNotReachable()
            else
                onGetBikeBrandsListener.onError(message)
        })
    }

    fun getBikeModels(bikeBrand: BikeBrand, onGetBikeModelsListener: OnGetBikeModelsListener) {
        resourceRepository.getBikeModels(bikeBrand,{ models: ArrayList<BikeModel> ->
            Timber.i("[ResourceInteractor::getBikeModels]: Bikes = ${models.size}")
            // Sets the back-reference that getBikeYears later uses to find the brand in the cache.
            for (model: BikeModel in models) {
                model.bikeBrand = bikeBrand
            }
            bikeBrand.let { brand: BikeBrand ->
                val cachedBrand = Cache.bikes.find { it.name == brand.name }
                cachedBrand?.bikeModels = models
            }
            onGetBikeModelsListener.onSuccessBikeModels(models)
        }, { code: Int, message: String ->
            Timber.e("[ResourceInteractor::getBikeModels]: Code error = $code; Message = $message")
            if (code == Constant.ERROR_NOT_REACHABLE)
                onGetBikeModelsListener.onNotReachable()
            else
                onGetBikeModelsListener.onError(message)
        })
    }

    fun getBikeYears(bikeModel: BikeModel, onGetBikeYearsListener: OnGetBikeYearsListener) {
        resourceRepository.getBikeYears(bikeModel,{ years: ArrayList<BikeYear> ->
            Timber.i("[ResourceInteractor::getBikeYears]: Bikes = ${years.size}")
            for (year : BikeYear in years) {
                year.bikeModel = bikeModel
            }
            // Search the bike brand in the cache
            val brand = Cache.bikes.find { it.name == bikeModel.bikeBrand?.name }

            // In case of find it, iterate the models and update that model
            // with the new set of years
            brand?.let {
                // Models are matched by their model field, so the years attach to the cached model
                // even when bikeModel is a different object.
                val model = it.bikeModels?.find { it.model == bikeModel.model }
                model?.bikeYears = years
            }

            onGetBikeYearsListener.onSuccessBikeYears(years)
        }, { code: Int, message: String ->
            Timber.e("[ResourceInteractor::getBikeYears]: Code error = $code; Message = $message")
            if (code == Constant.ERROR_NOT_REACHABLE)
                onGetBikeYearsListener.onNotReachable()
            else
                onGetBikeYearsListener.onError(message)
        })
    }

    /**
     * Shared failure callbacks, so each request reports errors in the same way.
     */
    interface OnGenericOperationListener {
        fun onNotReachable()
        fun onError(message: String)
    }

    interface OnGetBikeYearsListener : OnGenericOperationListener {
        fun onSuccessBikeYears(years: ArrayList<BikeYear>)
    }

    interface OnGetBikeModelsListener : OnGenericOperationListener {
        fun onSuccessBikeModels(models: ArrayList<BikeModel>)
    }

    interface OnGetBikeBrandsListener : OnGenericOperationListener {
        fun onSuccessBikeBrands(bikes: ArrayList<BikeBrand>)
    }

}
