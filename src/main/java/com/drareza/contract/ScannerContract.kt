/*
 * Lets a scanner presenter receive decoded text through onResult, and gives the view calls to
 * return a result or a failure, flag an invalid code, or pause and resume.
 */
package com.drareza.contract

interface ScannerContract {

    interface IView {
        fun showNotValidCodeError()
        fun returnWithResult(resource: String)
        fun resume()

        fun returnWithFail()
        fun stop()
    }

    interface IPresenter {
        fun init()
        fun onResult(text: String)
    }
}
