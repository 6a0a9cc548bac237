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
         * name is the one typed in the name dialog; the view does not pass an empty one.
         */
        fun createOfflineZone(name: String)
        fun onMapReady()

    }
}
