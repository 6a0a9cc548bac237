/*
 * Lets the presenter request a code, which the view then displays with showCode, alongside error,
 * warning and back navigation.
 */
package com.drareza.contract

interface WayletContract {

    interface IView {
        fun showError(error: String)
        fun showNotReachableError()
        fun navBack()
        fun showWarning(msg: String)
        fun showCode(code: String)
    }

    interface IPresenter {
        fun requestCode()
    }
}
