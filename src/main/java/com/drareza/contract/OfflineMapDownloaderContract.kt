package com.drareza.contract

interface OfflineMapDownloaderContract {
    interface IView {
        fun cancelDownload()
        fun startDownload(name: String)
        fun showUserLocation()
        fun showEditNameDialog()
        fun showError(error: String)
        fun showWarning(message: String)
        fun initializeOfflineManager()
    }
    interface IPresenter {
        fun onDownloadClick()
        fun onCancelClick()
        /**
         * name is nullable, so the presenter has to handle a missing name, for example when the
         * name dialog is skipped.
         */
        fun createOfflineZone(name: String)
        fun onMapReady()

    }
}
