/*
 * Both sides declare onDownloadClick and onIgnoreClick with the same signatures, so a single class
 * implementing both interfaces satisfies each pair with one method.
 */
package com.drareza.contract

interface UpdateContract {

    interface IView {
        fun showUpdate(features: String)
        fun closeDialog()
        fun onDownloadClick()
        fun onIgnoreClick()

        fun showRequiredUpdate(features: String)
    }

    interface IPresenter {
        fun init()
        fun onDownloadClick()
        fun onIgnoreClick()
    }
}
