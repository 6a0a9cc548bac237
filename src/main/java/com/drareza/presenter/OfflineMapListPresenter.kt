/*
 * Has the view load the offline map list as soon as the presenter is built; the add action
 * navigates onward only while a cached user exists.
 */
package com.drareza.presenter

import com.drareza.contract.OfflineMapListContract
import com.drareza.model.interactor.UserInteractor

class OfflineMapListPresenter(private val view: OfflineMapListContract.IView):
    OfflineMapListContract.IPresenter {

  init {
    view.loadOfflineList()
  }

  override fun onAddClick() {
    val user = UserInteractor.Cache.user

    if (user != null)
      view.navToCreateOfflineZone()
  }

  override fun onCloseClick() {
    view.closeDialog()
  }
}
