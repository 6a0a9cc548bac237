/*
 * Gives the SOS QR sheet a view that lists the QR codes, asks for camera permission and opens the
 * scanner, and a presenter that starts adding a code and receives the scanned code String in
 * assignQr.
 */
package com.drareza.contract

import com.drareza.model.entity.SosQr

interface SosQrSheetContract {

    interface IView {
        fun showNotReachableError()
        fun showError(message: String)
        fun requestCameraPermissions()
        fun navToQRScanner()
        fun showWarning(message: String)
        fun showAssignQrSuccess()
        fun closeDialog()
        fun showQrs(qrs: ArrayList<SosQr>)

    }

    interface IPresenter {
        fun onAddQrClick()
        fun assignQr(qrCode: String)
        fun onScanQr()

    }
}
