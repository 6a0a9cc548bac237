/*
 * Saves a bike's technical record by merging three parameter maps into one form post. The maps
 * come from the user's bike selection, the chest information and the maintenance data. saveChest
 * checks connectivity first, then builds the maps in that order and posts them to URL_CHEST.
 * Optional fields that are null are left out of the request rather than sent empty. On success the
 * raw response text goes to the success listener. On failure the error body is decoded as an
 * ApiError to pick the code and message for the error listener.
 */
package com.drareza.model.repository.api

import com.drareza.Constant
import com.drareza.model.entity.ApiError
import com.drareza.model.entity.ChestInformation
import com.drareza.model.entity.ChestMaintenance
import com.drareza.model.entity.User
import com.drareza.model.repository.IChestRepository
import com.drareza.service.IApiService
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class ApiChestRepository(private val apiService: IApiService) : IChestRepository {

    val URL_CHEST = "/bikes/technical"

    /**
     * The nested lets mean a model is sent only under a selected brand, and a year only under a
     * selected model.
     */
    private fun buildMotorbikeParameters(user: User): MutableMap<String, String> {
        val parameters: MutableMap<String, String> = HashMap()
        user.selectedBike?.let {
            parameters["brand"] = it.name
            it.selectedModel?.let {
                parameters["model"] = it.model
                it.selectedBikeYear?.let {
                    parameters["year"] = it.year
                }
            }
        }

        // userBikeId is added whether or not a bike is selected.
        parameters["userBikeId"] = user.userBikeId.toString()

        return parameters
    }

    /**
     * The five optional text fields are added only when set, while both notify flags are always
     * sent as their toString text.
     */
    private fun buildChestInformationParameters(chestInformation: ChestInformation): MutableMap<String, String> {
        val parameters: MutableMap<String, String> = HashMap()

        chestInformation.licenseType?.let {
            parameters["drivingLicenceType"] = it
        }
        chestInformation.lastTechnicalRevisionDate?.let {
            parameters["lastTechnicalRevision"] = it
        }
        chestInformation.assuranceBrand?.let {
            parameters["assuranceBrand"] = it
        }
        chestInformation.assuranceExpirationDate?.let {
            parameters["assuranceExpiresDate"] = it
        }
        chestInformation.licenseDate?.let {
            parameters["driverLicenceDate"] = it
        }
        parameters["notifyAssuranceExpires"] = chestInformation.notifyAssuranceExpires.toString()
        parameters["notifyTechnicalRevision"] = chestInformation.notifyTechnicalRevision.toString()

        return parameters
    }

    /**
     * km and lastOilChange are always present; every other maintenance field is sent only when
     * non-null.
     */
    private fun buildChestMaintenanceParameters(chest: ChestMaintenance): MutableMap<String, String> {
        val parameters: MutableMap<String, String> = HashMap()

        parameters["km"] = chest.kilometers.toString()
        chest.lastRetenOilChange?.let {
            parameters["lastRetenOilChange"] = it
        }
        chest.lastBatteryChange?.let {
            parameters["lastBateryChange"] = it
        }
        parameters["lastOilChange"] = chest.lastOilChange.toString()
        chest.lastBrandUsed?.let {
            parameters["lastBrandUsed"] = it
        }
        chest.lastTiresChange?.let {
            // Fields that are not already strings are turned into text with toString before they
            // are sent.
            parameters["lastTiresChange"] = it.toString()
        }
        chest.lastTiresBrand?.let {
            parameters["last_tires_brand"] = it
        }
        chest.lastAirFilterChange?.let {
            parameters["lastAirFilterChange"] = it.toString()
        }
        chest.nextBrakesChange?.let {
            parameters["nextBrakesChange"] = it.toString()
        }
        chest.nextPlugsChange?.let {
            parameters["nextPlugsChange"] = it.toString()
        }
        chest.nextAntifreezeChange?.let {
            parameters["nextAntiFreezeChange"] = it.toString()
        }
        chest.lastTransmissionOilChange?.let {
            parameters["lastTransmissionOilChange"] = it.toString()
        }
        chest.nextKitChange?.let {
            parameters["nextKitChange"] = it.toString()
        }

        return parameters
    }

    override fun saveChest(
        user: User,
        chestInformation: ChestInformation,
        chestMaintenance: ChestMaintenance,
        successListener: (String) -> Unit,
        errorListener: (Int, String) -> Unit
    ) {
        // Returning early here means no parameters are built and no request is sent while offline.
        if (!apiService.checkConnectivity()) {
            errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }

        val parameters: MutableMap<String, String> = HashMap()

        // putAll lets a later map overwrite an earlier one on a shared key, but the three builders
        // use distinct keys, so the merge order has no effect today.
        parameters.putAll(buildMotorbikeParameters(user))
        parameters.putAll(buildChestInformationParameters(chestInformation))
        parameters.putAll(buildChestMaintenanceParameters(chestMaintenance))

        apiService.post(URL_CHEST,
            parameters,
            null,
            successHandler = {
                successListener(it)
            },
            errorHandler = { code, error ->
                try {
                    // The error body is first read as an ApiError so that its state and message
                    // reach the listener. When the body is empty (no ApiError) or not valid JSON,
                    // the raw text is passed on with ERROR_UNKNOWN.
                    val apiError: ApiError? =
                        Gson().fromJson(error, ApiError::class.java)
                    errorListener(apiError?.state ?: Constant.ERROR_UNKNOWN, apiError?.message ?: error)
                } catch (ex: JsonSyntaxException) {
                    // A JsonSyntaxException here means the body was not valid JSON, so the raw
                    // error text is passed on as it is.
                    errorListener(Constant.ERROR_UNKNOWN, error)
                }
            })
    }
}
