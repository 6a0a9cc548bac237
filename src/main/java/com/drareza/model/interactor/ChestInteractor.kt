/*
 * Sends the user's chest information and maintenance data to the chest repository. On success it
 * replaces the cached user's bike with the one in the server reply and caches what was sent.
 * Errors are split into not-reachable and other failures for the listener.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.entity.ChestInformation
import com.drareza.model.entity.ChestMaintenance
import com.drareza.model.entity.KpiActionType
import com.drareza.model.entity.User
import com.drareza.model.repository.IChestRepository
import com.google.gson.Gson
import org.json.JSONObject
import timber.log.Timber

class ChestInteractor(
    val chestRepository: IChestRepository
) {
    companion object Cache {
        var chestInformation: ChestInformation? = null
        var chestMaintenance: ChestMaintenance? = null
    }

    fun saveChest(user: User, chestInformation: ChestInformation, chestMaintenance: ChestMaintenance, onSaveChestListener: OnSaveChestListener) {
        // Registered before the request, so the KPI event is counted whether or not the save
        // succeeds.
        KpiActionInteractor.registerEvent(KpiActionType.KPI_ACTION_UPDATE_CHEST)

        chestRepository.saveChest(user, chestInformation, chestMaintenance, { response ->
            Timber.i("[ChestInteractor::saveChest]: " + response)
            // The reply is a JSON string whose "data" object Gson turns into a User.UserBike.
            // UserInteractor.Cache.user must be non-null here because of the !!.
            val userResponseJsonObject = JSONObject(response)
            val userNewBikeObject =
                Gson().fromJson(userResponseJsonObject.getJSONObject("data").toString(), User.UserBike::class.java)
            UserInteractor.Cache.user!!.setUserBike(userNewBikeObject)
            // The cache keeps the results of copy() rather than the caller's instances.
            Cache.chestInformation = chestInformation.copy()
            Cache.chestMaintenance = chestMaintenance.copy()
            onSaveChestListener.onSuccess()
        }, { code, message ->
            Timber.e("[ChestInteractor::saveChest]: Code error = " + code + "; Message = " + message)
            if (code == Constant.ERROR_NOT_REACHABLE) {
                onSaveChestListener.onNotReachable()
            } else {
                onSaveChestListener.onError(message)
            }
        })
    }

    interface OnSaveChestListener {
        fun onSuccess()
        fun onNotReachable()
        fun onError(message: String)
    }
}
