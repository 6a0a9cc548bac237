package com.drareza.presenter

import com.drareza.contract.SosQrSheetContract
import com.drareza.model.entity.SosQr
import com.drareza.model.interactor.UserInteractor

/**
 * Presenter for SOS QR code management bottomsheet.
 *
 * Loads user's current QR codes and enables adding new ones
 * via camera scanning.
 *
 * @property view SosQrSheetContract.IView for UI interactions
 * @property userInteractor UserInteractor for QR code operations
 */
class SosQrSheetPresenter(
    private val view: SosQrSheetContract.IView,
    private val userInteractor: UserInteractor?
) : SosQrSheetContract.IPresenter {

    /**
     * QR codes are shown as soon as the presenter is built, from the cached user; nothing is shown
     * if no user is cached.
     */
    init {
        loadQrs()
    }

    /**
     * Loads current QR codes from user cache and displays them in the view.
     */
    private fun loadQrs() {
        UserInteractor.Cache.user?.let {
            view.showQrs(it.qrs)
        }
    }

    override fun onAddQrClick() {
        view.requestCameraPermissions()
    }

    override fun onScanQr() {
        view.navToQRScanner()
    }

    override fun assignQr(qrCode: String) {
        // Nothing happens when no interactor is given. After a success the list is reloaded from
        // the cache.
        userInteractor?.assignQr(qrCode, object : UserInteractor.AssignQrListener {
            override fun onAssignSuccess(qr: SosQr) {
                view.showAssignQrSuccess()
                loadQrs()
            }

            override fun onError(message: String) {
                view.showError(message)
            }

            override fun onNotReachable() {
                view.showNotReachableError()
            }
        })
    }
}
