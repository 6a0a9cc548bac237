/*
 * Relays each downloader event straight to the view: a ready map shows the user location, download
 * opens the name dialog, and the entered name starts the download.
 */
package com.drareza.presenter

import com.drareza.contract.OfflineMapDownloaderContract

class OfflineMapDownloaderPresenter(private val view: OfflineMapDownloaderContract.IView) :
    OfflineMapDownloaderContract.IPresenter {

  override fun onMapReady() {
    view.showUserLocation()
  }

  override fun onDownloadClick() {
    view.showEditNameDialog()
  }

  override fun createOfflineZone(name: String) {
    view.startDownload(name)
  }

  override fun onCancelClick() {
    view.cancelDownload()
  }
}
