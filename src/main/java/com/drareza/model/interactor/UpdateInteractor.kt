/*
 * Asks the update repository for the latest version and turns the answer into one of five listener
 * calls: no update, required update, optional update, unreachable, or error. When the reported
 * version is not installed, it is stored in the companion Cache before the listener is told, so
 * later code can read it. clearUpdate empties that slot.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.entity.Update
import com.drareza.model.repository.IUpdateRepository
import timber.log.Timber

class UpdateInteractor(
    private val updateRepository: IUpdateRepository
) {

    fun checkUpdate(listener: CheckUpdateListener) {
        updateRepository.checkVersion(
            { update ->
                if (update.isInstalled()) {
                    listener.onNotUpdateAvailable()
                } else {
                    Cache.update = update
                    if (update.required) {
                        listener.onRequiredUpdate(update)
                    } else {
                        listener.onUpdateAvailable(update)
                    }
                }
            }, { code: Int, error: String ->
                Timber.e("[UpdateInteractor::checkUpdate]: Code error = $code; Message = $error")
                // Only ERROR_NOT_REACHABLE is singled out; every other code, including unknown
                // ones, goes to onError with the message.
                if (code == Constant.ERROR_NOT_REACHABLE) {
                    listener.onNotReachable()
                } else {
                    listener.onError(error)
                }
            })
    }

    interface GenericListener {
        fun onError(message: String)
        fun onNotReachable()
    }

    interface CheckUpdateListener : GenericListener {
        fun onNotUpdateAvailable()
        fun onRequiredUpdate(update: Update)
        fun onUpdateAvailable(update: Update)
    }

    companion object Cache {

        var update: Update? = null

        fun clearUpdate() {
            update = null
        }
    }
}
