/*
 * Matches WebContract, except that init takes no url, the view has no loadUrl, and there is an
 * extra closeDialog.
 */
package com.drareza.contract

interface WebviewContract {

    interface IView {
        fun close()
        fun showProgress()
        fun hideProgress()
        fun next()
        fun prev()
        fun closeDialog()
    }

    interface IPresenter {
        fun init()
        fun onLoadComplete()
        fun close()
        fun next()
        fun prev()
    }
}
