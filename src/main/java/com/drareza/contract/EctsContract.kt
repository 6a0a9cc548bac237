/*
 * Defines the contract for a countdown dialog. The presenter is started with a flag for restarting
 * the timer and takes cancel and call actions. The view updates the remaining seconds, blocks or
 * unblocks input and shows health information.
 */
package com.drareza.contract

interface EctsContract {
    interface IPresenter {

        /**
         * The restartTimer flag lets a caller choose between starting the countdown again and
         * keeping the current one.
         */
        fun init(restartTimer: Boolean)

        fun onCancelClick()

        fun onCallClick()
    }

    interface IView {

        fun blockView()

        fun closeDialog()

        fun showAccidentView(healthInfo: String)

        fun unblockView()

        /**
         * The countdown is shown in whole seconds.
         */
        fun updateCountdown(seconds: Int)
    }
}
