/*
 * Forwards screen events to its view: init only shows progress, onLoadComplete hides it, and next,
 * prev and close pass straight through unchanged.
 */
package com.drareza.presenter

import com.drareza.contract.WebviewContract

import timber.log.Timber

class WebviewPresenter(val view: WebviewContract.IView) : WebviewContract.IPresenter {

    // <editor-fold desc="IPresenter">

    override fun init() {
        Timber.i("[WebviewPresenter::init]")
        view.showProgress()
    }

    override fun onLoadComplete() {
        view.hideProgress()
    }

    override fun next() {
        view.next()
    }

    override fun prev() {
        view.prev()
    }

    override fun close() {
        view.close()
    }

    // </editor-fold>

}
