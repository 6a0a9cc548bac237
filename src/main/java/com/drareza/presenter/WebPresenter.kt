/*
 * Presenter for a URL-loading screen: init stores the URL, shows progress and asks the view to
 * load it, and onLoadComplete hides progress. next, prev and close pass straight to the view.
 */
package com.drareza.presenter

import com.drareza.contract.WebContract

import timber.log.Timber

class WebPresenter(val view: WebContract.IView) : WebContract.IPresenter {

    // <editor-fold desc="Variables - Instance">

    private var url: String = ""

    // </editor-fold>

    // <editor-fold desc="IPresenter">

    override fun init(url: String) {
        Timber.i("[WebPresenter::init]: url = $url")
        this.url = url
        // Progress is shown before loading starts, so onLoadComplete has an indicator to hide.
        view.showProgress()
        view.loadUrl(this.url)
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
