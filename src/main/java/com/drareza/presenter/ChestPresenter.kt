/*
 * Runs a two-step chest editing dialog: a general-information form (license, assurance, technical
 * revision), then a maintenance form (kilometers, oil, filters and other parts). init copies the
 * cached user's chest data into two mutable models. The change callbacks write each edit into
 * those models, and the form-loaded callbacks push stored values back into the view. onNextClick
 * sends both models to ChestInteractor on each step, with this presenter as the listener for
 * errors and reachability. init must run first, so that currentForm and the models are set before
 * any navigation or load callback.
 */
package com.drareza.presenter

import com.drareza.contract.ChestContract
import com.drareza.model.entity.ChestInformation
import com.drareza.model.entity.ChestMaintenance
import com.drareza.model.entity.User
import com.drareza.model.interactor.ChestInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.Dater
import java.util.Date
import timber.log.Timber

class ChestPresenter(val view: ChestContract.IView, val chestInteractor: ChestInteractor) : ChestContract.IPresenter, ChestInteractor.OnSaveChestListener {

    private var FORM_GENERALINFORMATION = 0
    private val FORM_MAINTENANCE = 1
    private val FORM_LAST = 1

    /**
     * Index of the visible form: -1 until init, 0 for general information, 1 for maintenance; the
     * final onNextClick moves it to 2 when the dialog closes.
     */
    private var currentForm = -1

    /**
     * Both models are edited in place by the handlers and sent whole to saveChest. They start as
     * empty defaults, and init only ever assigns non-null values, so the force-unwraps below hold.
     */
    private var chestInformation: ChestInformation? = ChestInformation()
    private var chestMaintenance: ChestMaintenance? = ChestMaintenance()

    /**
     * Replaced by the cached user in init; without a cached user, saveChest receives this blank
     * User.
     */
    private var user = User()

    /**
     * Closes the dialog before showing the message, so the error appears whichever form was open.
     */
    override fun onError(message: String) {
        view.closeDialog()
        view.showError(message)
    }

    /**
     * Unlike onError, this leaves the dialog open.
     */
    override fun onNotReachable() {
        view.showNotReachableError()
    }

    override fun init() {

        Timber.i("[ChestPresenter::init]")

        // Without a cached user, both models keep their empty defaults and user stays blank.
        if (UserInteractor.Cache.user != null) {

            user = UserInteractor.Cache.user !!

            chestInformation = ChestInformation.createFromUser(user)
            chestMaintenance = ChestMaintenance.createFromUser(user)

            // A user without a bike has no chest data to copy; the form then starts from the
            // empty defaults, as with no cached user, so onNextClick's force-unwraps hold.
            if (chestInformation == null || chestMaintenance == null) {
                Timber.e("[ChestPresenter::init]: error copying Chest data")
                chestInformation = chestInformation ?: ChestInformation()
                chestMaintenance = chestMaintenance ?: ChestMaintenance()
            }

        }

        // Always starts at the first form; forward navigation passes true to the view, while
        // onBackClick passes false.
        currentForm = FORM_GENERALINFORMATION
        view.showGeneralInformationForm(true)

    }

    override fun onNextClick() {

        Timber.i("[ChestPresenter::onNextClick]")

        // Saves before advancing, so both the step into the maintenance form and the final step
        // send the current models; failures come back through onError.
        chestInteractor.saveChest(user, chestInformation !!, chestMaintenance !!, this)

        // Pre-increment: from 0 it becomes 1 and shows the maintenance form; from 1 it becomes 2,
        // which records the update event and closes the dialog.
        if (++ currentForm == FORM_MAINTENANCE) {
            view.showMaintenanceForm(true)
        } else {
            MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_UPDATE_CHEST.value)
            view.closeDialog()
        }

    }

    override fun onBackClick() {

        // Pre-decrement: from 1 it becomes 0 and shows the first form again; from 2 it becomes 1
        // and shows the maintenance form; from 0 it would drop to -1, so it is reset to 0 and
        // nothing is shown.
        if (-- currentForm == FORM_GENERALINFORMATION) {
            view.showGeneralInformationForm(false)
        } else if (currentForm == FORM_MAINTENANCE) {
            view.showMaintenanceForm(false)
        } else {
            currentForm = FORM_GENERALINFORMATION
        }

    }

    override fun onSuccess() {

    }

    /**
     * Pushes only the fields that are set, so unset ones keep the view's defaults; the two notify
     * flags are always pushed.
     */
    override fun onGeneralInformationFormLoaded() {

        Timber.i("[ChestPresenter::onGeneralInformationFormLoaded]")

        if (chestInformation != null) {

            if (chestInformation !!.licenseType != null) {
                view.showLicenseType(chestInformation !!.licenseType !!)
            }

            if (chestInformation !!.licenseDate != null) {
                view.showLicenseDate(Dater.createFrom(chestInformation !!.licenseDate !!, "yyyy-MM-dd"))
            }

            if (chestInformation !!.assuranceExpirationDate != null) {
                view.showAssuranceDate(Dater.createFrom(chestInformation !!.assuranceExpirationDate !!, "yyyy-MM-dd"))
            }

            if (chestInformation !!.assuranceBrand != null) {
                view.showAssuranceBrand(chestInformation !!.assuranceBrand !!)
            }

            if (chestInformation !!.lastTechnicalRevisionDate != null) {
                // A second Date is parsed because it is mutated below; sharing one object would
                // also shift the shown last-revision date.
                val firstDate = Dater.createFrom(chestInformation !!.lastTechnicalRevisionDate !!, "yyyy-MM-dd")
                val secondDate = Dater.createFrom(chestInformation !!.lastTechnicalRevisionDate !!, "yyyy-MM-dd")
                // Next revision is due two years after the last one
                secondDate.year +=2
                view.showRevisionDate(firstDate, secondDate)
            }

            view.showNotifyRevision(chestInformation!!.notifyTechnicalRevision)
            view.showNotifyAssurance(chestInformation!!.notifyAssuranceExpires)

        }

    }

    /**
     * Each date handler formats the picked date in the same yyyy-MM-dd form that
     * onGeneralInformationFormLoaded parses, so a stored value round-trips.
     */
    override fun onAssuranceDateChanged(year: Int, month: Int, day: Int) {

        val date = getDate(year, month, day)

        chestInformation?.assuranceExpirationDate = Dater.format(date, "yyyy-MM-dd")

        view.showAssuranceDate(date)

    }

    override fun onLicenseDateChanged(year: Int, month: Int, day: Int) {

        val date = getDate(year, month, day)

        chestInformation?.licenseDate = Dater.format(date, "yyyy-MM-dd")

        view.showLicenseDate(date)

    }

    override fun onLastRevisionDateChanged(year: Int, month: Int, day: Int) {

        val firstDate = getDate(year, month, day)
        // Derives the due date by adding two to the year, the same rule applied on load; year Y
        // gives a shown due date in Y + 2.
        val secondDate = getDate(year + 2, month, day)

        chestInformation?.lastTechnicalRevisionDate = Dater.format(firstDate, "yyyy-MM-dd")

        view.showRevisionDate(firstDate, secondDate)

    }

    private fun getDate(year: Int, month: Int, dayOfMonth: Int) : Date {
        return Dater.createFrom(year, month, dayOfMonth)
    }

    /**
     * These setters only update the model; nothing is pushed back to the view.
     */
    override fun onNotifyAssuranceChanged(isChecked: Boolean) {

        chestInformation?.notifyAssuranceExpires = isChecked

    }

    override fun onNotifyRevisionChanged(isChecked: Boolean) {

        chestInformation?.notifyTechnicalRevision = isChecked

    }

    override fun onAssuranceCompanyChanged(company: String) {

        chestInformation?.assuranceBrand = company

    }

    override fun onLicenseTypeChanged(type: String) {

        chestInformation?.licenseType = type

    }

    /**
     * Fields with a change handler are replayed through it, so the handler writes the same value
     * back and the view also gets any second date. Kilometers, oil and air filter are shown
     * directly, without their next-due figures.
     */
    override fun onMaintenanceFormLoaded() {

        Timber.i("[ChestPresenter::onMaintenanceFormLoaded]")

        if (chestMaintenance != null) {

            view.showKilometers(chestMaintenance !!.kilometers)

            view.showOil(chestMaintenance !!.lastOilChange)

            if (chestMaintenance !!.lastBrandUsed != null) {
                onOilBrandChanged(chestMaintenance !!.lastBrandUsed !!)
            }

            if (chestMaintenance !!.lastAirFilterChange != null) {
                view.showFilter(chestMaintenance !!.lastAirFilterChange !!)
            }

            if (chestMaintenance !!.nextAntifreezeChange != null) {
                // The stored number is turned into text and parsed again by the handler, so it
                // follows the same parse-store-show path as typed input.
                onAntifreezeChanged(String.format("%s", chestMaintenance !!.nextAntifreezeChange))
            }

            if (chestMaintenance !!.lastBatteryChange != null) {

                // The stored string is parsed into a Date and split back into year, month and day
                // for the date handler, which also derives the second date.
                val myDate = Dater.createFrom(chestMaintenance !!.lastBatteryChange !!, "yyyy-MM-dd")

                // Date.year counts from 1900
                onBatteryDateChanged(myDate.year + 1900, myDate.month, myDate.date)

            }

            if (chestMaintenance !!.nextBrakesChange != null) {
                onBrakesChanged(String.format("%s", chestMaintenance !!.nextBrakesChange))
            }

            if (chestMaintenance !!.nextKitChange != null) {
                onKitChanged(String.format("%s", chestMaintenance !!.nextKitChange))
            }

            if (chestMaintenance !!.nextPlugsChange != null) {
                onPlugChanged(String.format("%s", chestMaintenance !!.nextPlugsChange))
            }

            if (chestMaintenance !!.lastRetenOilChange != null) {

                val myDate = Dater.createFrom(chestMaintenance !!.lastRetenOilChange !!, "yyyy-MM-dd")

                onRetenDateChanged(myDate.year + 1900, myDate.month, myDate.date)

            }

            if (chestMaintenance !!.lastTiresBrand != null) {
                onTireBrandChanged(chestMaintenance !!.lastTiresBrand !!)
            }

            if (chestMaintenance !!.lastTiresChange != null) {
                // toInt().toString() turns the stored value into text for the handler, which
                // parses it back into lastTiresChange.
                onTireChanged(chestMaintenance !!.lastTiresChange !!.toInt().toString())
            }

            if (chestMaintenance !!.lastTransmissionOilChange != null) {
                onTransmissionChanged(chestMaintenance !!.lastTransmissionOilChange !!.toInt().toString())
            }

        }

    }

    /**
     * Parsing comes first, so empty or non-numeric text throws before anything is stored, and the
     * last valid kilometers stay in the model. For example, "12000" stores 12000 and shows 18000
     * as next due.
     */
    override fun onKmChanged(km: String) {

        try {

            val value = km.toInt()

            val next = value + 6000

            if (chestMaintenance != null) {
                chestMaintenance?.kilometers = value
            }

            view.showNextKilometers(next)

        } catch (e: NumberFormatException) {
            Timber.e("[ChestPresenter::onKmChanged]: invalid number. " + e.message)
        }
    }

    /**
     * Same pattern and 6000 step: "3000" stores 3000 as lastOilChange and shows 9000.
     */
    override fun onOilChange(km: String) {

        try {

            val value = km.toInt()

            val next = value + 6000

            if (chestMaintenance != null) {
                chestMaintenance?.lastOilChange = value
            }

            view.showNextOil(next)

        } catch (e: NumberFormatException) {
            Timber.e("[ChestPresenter::onOilChange]: invalid number. " + e.message)
        }

    }

    /**
     * Brand text is stored as given, even an empty string, since there is nothing to parse.
     */
    override fun onOilBrandChanged(brand: String) {

        if (chestMaintenance != null) {
            chestMaintenance?.lastBrandUsed = brand
        }

        view.showOilFilterBrand(brand)

    }

    /**
     * Uses a 10000 step: "5000" stores 5000 and shows 15000.
     */
    override fun onFilterChanged(km: String) {

        try {

            val parsedValue = km.toInt()

            val next = parsedValue + 10000

            if (chestMaintenance != null) {
                chestMaintenance?.lastAirFilterChange = parsedValue
            }

            view.showNextFilter(next)

        } catch (e: NumberFormatException) {
            Timber.e("[ChestPresenter::onFilterChanged]: invalid number. " + e.message)
        }

    }

    /**
     * Stores the parsed value and shows it back unchanged, with no next-due step. The force-unwrap
     * reads the value just stored, which is non-null because the model stays non-null after init.
     */
    override fun onAntifreezeChanged(km: String) {

        try {

            if (chestMaintenance != null) {
                chestMaintenance?.nextAntifreezeChange = km.toInt()
            }

            view.showAntiFreeze(chestMaintenance?.nextAntifreezeChange !!)

        } catch (e: NumberFormatException) {
            Timber.e("[ChestPresenter::onAntifreezeChange]: invalid number. " + e.message)
        }

    }

    /**
     * The battery due date is two years after the change; the string is stored in the yyyy-MM-dd
     * form that onMaintenanceFormLoaded parses.
     */
    override fun onBatteryDateChanged(year: Int, month: Int, dayOfMonth: Int) {

        val firstDate = getDate(year, month, dayOfMonth)
        val secondDate = getDate(year + 2, month, dayOfMonth)

        if (chestMaintenance != null) {
            chestMaintenance?.lastBatteryChange = Dater.format(firstDate, "yyyy-MM-dd")
        }

        view.showBatteryDate(firstDate, secondDate)

    }

    /**
     * As with onAntifreezeChanged, invalid text is only logged, leaving both model and view at
     * their previous value.
     */
    override fun onBrakesChanged(km: String) {

        try {

            if (chestMaintenance != null) {
                chestMaintenance?.nextBrakesChange = km.toInt()
            }

            view.showBrakes(chestMaintenance?.nextBrakesChange !!)

        } catch (e: NumberFormatException) {
            Timber.e("[ChestPresenter::onBrakesChanged]: invalid number. " + e.message)
        }

    }

    override fun onKitChanged(km: String) {

        try {

            if (chestMaintenance != null) {
                chestMaintenance?.nextKitChange = km.toInt()
            }

            view.showKit(chestMaintenance?.nextKitChange !!)

        } catch (e: NumberFormatException) {
            Timber.e("[ChestPresenter::onKitChanged]: invalid number. " + e.message)
        }

    }

    override fun onPlugChanged(km: String) {

        try {

            if (chestMaintenance != null) {
                chestMaintenance?.nextPlugsChange = km.toInt()
            }

            view.showPlugs(chestMaintenance?.nextPlugsChange !!)

        } catch (e: NumberFormatException) {
            Timber.e("[ChestPresenter::onBrakesChanged]: invalid number. " + e.message)
        }

    }

    /**
     * Uses the same two-year rule and yyyy-MM-dd storage as onBatteryDateChanged.
     */
    override fun onRetenDateChanged(year: Int, month: Int, dayOfMonth: Int) {

        val firstDate = getDate(year, month, dayOfMonth)
        val secondDate = getDate(year + 2, month, dayOfMonth)

        if (chestMaintenance != null) {
            chestMaintenance?.lastRetenOilChange = Dater.format(firstDate, "yyyy-MM-dd")
        }

        view.showRetenDate(firstDate, secondDate)

    }

    /**
     * Works like onOilBrandChanged, for the tires brand.
     */
    override fun onTireBrandChanged(brand: String) {

        if (chestMaintenance != null) {
            chestMaintenance?.lastTiresBrand = brand
        }

        view.showTiresBrand(brand)

    }

    /**
     * Stores and shows the parsed figure as is; invalid text is only logged.
     */
    override fun onTireChanged(km: String) {

        try {

            if (chestMaintenance != null) {
                chestMaintenance?.lastTiresChange = km.toInt()
            }

            view.showTiresChange(chestMaintenance?.lastTiresChange !!)

        } catch (e: NumberFormatException) {
            Timber.e("[ChestPresenter::onTireChanged]: invalid number. " + e.message)
        }

    }

    /**
     * Follows the onTireChanged pattern for the transmission oil figure.
     */
    override fun onTransmissionChanged(km: String) {

        try {

            if (chestMaintenance != null) {
                chestMaintenance?.lastTransmissionOilChange = km.toInt()
            }

            view.showTransmissionChange(chestMaintenance?.lastTransmissionOilChange !!)

        } catch (e: NumberFormatException) {
            Timber.e("[ChestPresenter::onTransmissionChanged]: invalid number. " + e.message)
        }

    }
}
