/*
 * Defines the contract for a three-level settings sheet. Each presenter selection (low, medium,
 * high) has a matching view select method. Only the low option can be disabled.
 */
package com.drareza.contract

interface EctsSettingsSheetContract {
    interface IPresenter {

        fun onLowSelected()

        fun onMediumSelected()

        fun onHighSelected()
    }

    interface IView {

        fun closeDialog()

        fun selectLow()

        fun selectMedium()

        fun selectHigh()

        fun disableLow()
    }
}
