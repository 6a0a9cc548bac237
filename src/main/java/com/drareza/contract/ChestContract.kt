/*
 * Defines the contract for a two-form vehicle record screen. One form holds general information
 * (insurance, licence, kilometres) and the other holds maintenance (tyres, oil, filters, brakes,
 * plugs, coolant, kit, transmission, battery, belts). Presenter callbacks take raw field input.
 * Dates arrive as separate year, month and day numbers, and distances arrive as text. The view
 * methods show typed values instead: Date objects and Int kilometres. Two toggles control
 * notifications for insurance and revision dates. Back and next actions move between the forms,
 * and each form reports back through its loaded callback once it is shown.
 */
package com.drareza.contract

import java.util.Date

interface ChestContract {
    interface IPresenter {

        fun init()

        fun onAssuranceCompanyChanged(company: String)

        /**
         * The date comes as three Ints, not a Date, so turning them into a Date falls to the
         * implementation. The month convention is not fixed by this signature.
         */
        fun onAssuranceDateChanged(year: Int, month: Int, day: Int)

        /**
         * Kilometre inputs on the presenter are raw Strings, straight from text fields. The
         * matching view methods take Int, so empty or non-numeric text has to be handled before
         * any value is shown.
         */
        fun onKmChanged(km: String)

        fun onBackClick()

        fun onTireChanged(km: String)

        fun onNextClick()

        fun onOilChange(km: String)

        fun onFilterChanged(km: String)

        fun onBrakesChanged(km: String)

        fun onPlugChanged(km: String)

        fun onAntifreezeChanged(km: String)

        fun onKitChanged(km: String)

        fun onTransmissionChanged(km: String)

        fun onGeneralInformationFormLoaded()

        fun onMaintenanceFormLoaded()

        fun onLicenseTypeChanged(type: String)

        fun onTireBrandChanged(brand: String)

        fun onOilBrandChanged(brand: String)

        fun onLastRevisionDateChanged(year: Int, month: Int, day: Int)

        fun onBatteryDateChanged(year: Int, month: Int, dayOfMonth: Int)

        fun onRetenDateChanged(year: Int, month: Int, dayOfMonth: Int)

        fun onLicenseDateChanged(year: Int, month: Int, day: Int)

        fun onNotifyAssuranceChanged(isChecked: Boolean)

        fun onNotifyRevisionChanged(isChecked: Boolean)
    }

    interface IView {
        fun closeDialog()

        fun showAntiFreeze(km: Int)

        fun showAssuranceBrand(brand: String)

        fun showAssuranceDate(date: Date)

        /**
         * Each of these date pairs passes the recorded date together with a second, following
         * date, so the view can show both side by side.
         */
        fun showBatteryDate(date: Date, next: Date)

        fun showBrakes(km: Int)

        fun showError(message: String)

        fun showFilter(km: Int)

        /**
         * In Kotlin, a default value on an interface method is inherited by implementations, which
         * may not redeclare it. A call with no argument therefore means forwardTransition = true.
         */
        fun showGeneralInformationForm(forwardTransition: Boolean = true)

        fun showKilometers(km: Int)

        fun showKit(km: Int)

        fun showLicenseDate(date: Date)

        fun showLicenseType(type: String)

        fun showMaintenanceForm(forwardTransition: Boolean = true)

        fun showNextFilter(km: Int)

        /**
         * Unlike most show methods, this one and the other showNext methods take a single Int
         * distance rather than a current and next pair.
         */
        fun showNextKilometers(km: Int)

        fun showNextOil(km: Int)

        fun showNotReachableError()

        fun showNotifyAssurance(value: Boolean)

        fun showNotifyRevision(value: Boolean)

        fun showOil(km: Int)

        fun showOilFilterBrand(brand: String)

        fun showPlugs(km: Int)

        fun showRetenDate(date: Date, next: Date)

        fun showRevisionDate(date: Date, next: Date)

        fun showTiresBrand(brand: String)

        fun showTiresChange(km: Int)

        fun showTransmissionChange(km: Int)
    }
}
