/*
 * Defines the contract for a route creation screen. The view can be closed or asked to open a URL
 * with a byte payload.
 */
package com.drareza.contract

interface CreateRouteContract {
    interface IPresenter {

        fun init()

        fun onCloseClick()

        fun openGenerator()
    }

    interface IView {

        fun close()

        /**
         * One overload takes an explicit URL plus a byte payload, and the other takes only the
         * payload.
         */
        fun openUrl(url: String, data: ByteArray)

        fun openUrl(data: ByteArray)
    }
}
