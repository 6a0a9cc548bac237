/*
 * A class rather than an interface, with no members of its own. Its nested IView and IPresenter
 * are used as WebContract.IView and WebContract.IPresenter, and init passes a url that the view
 * loads through loadUrl.
 */
package com.drareza.contract

class WebContract {
    interface IView {
        fun loadUrl(url: String)
        fun showProgress()
        fun hideProgress()
        fun close()
        fun next()
        fun prev()
    }

    interface IPresenter {
        fun init(url: String)
        fun onLoadComplete()
        fun close()
        fun next()
        fun prev()
    }
}
