/*
 * Drives a settings screen by keeping its own copies of the cached user and of the app settings,
 * changing them as the view reports edits, and writing both back on save. The init method shows
 * the profile and the first two emergency contacts, then starts the bike-brand and settings loads,
 * whose results come back through the listener methods. Bike choice runs as a chain: brand list,
 * then onSelectBike, then models, then onSelectModel, then years, then onSelectYear, and each
 * choice is stored on user.selectedBike. Contact picking is split across two calls that share
 * currentContact: onContactClick picks the slot and onSelectContact fills it. Logout stops the
 * route, clears notifications and push channels, and then asks the server.
 */
package com.drareza.presenter

import com.drareza.contract.SettingsContract
import com.drareza.model.entity.AppSettings
import com.drareza.model.entity.BikeBrand
import com.drareza.model.entity.BikeModel
import com.drareza.model.entity.BikeYear
import com.drareza.model.entity.EmergencyContact
import com.drareza.model.entity.User
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.LocationInteractor
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.ResourceInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.MixPanelAnalyticsService
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale
import timber.log.Timber

class SettingsPresenter(
    val view: SettingsContract.IView,
    private val appSettingsInteractor: AppSettingsInteractor,
    private val userInteractor: UserInteractor,
    private val resourceInteractor: ResourceInteractor,
    private val pushInteractor: PushInteractor,
    private val notificationInteractor: NotificationInteractor,
    private val locationInteractor: LocationInteractor,
    private val phoneNumberUtil: PhoneNumberUtil) :
    SettingsContract.IPresenter,
    ResourceInteractor.OnGetBikeYearsListener,
    ResourceInteractor.OnGetBikeModelsListener,
    ResourceInteractor.OnGetBikeBrandsListener,
    AppSettingsInteractor.OnSettingsLoadListener,
    UserInteractor.OnSaveProfileListener,
    UserInteractor.OnLogoutListener,
    AppSettingsInteractor.OnSettingsSaveListener {

    /**
     * Replaced in init by a copy of the cached user when one exists. Every edit handler writes
     * here, and onSaveClick submits this object.
     */
    private var user: User = User()
    /**
     * The contact slot (0 or 1) chosen by the last onContactClick. It is -1 until then, so
     * onSelectContact must not run before a slot has been chosen.
     */
    private var currentContact = -1
    private var appSettings = AppSettings()

    /**
     * Only the settings save ends here. The save button and the progress indicator are reset by
     * the profile callbacks.
     */
    override fun onSettingsSaveSuccess() {
        view.resume()
    }

    /**
     * One body serves every implemented listener that declares onError(String), so settings,
     * resource and profile failures all re-enable saving and show the message.
     */
    override fun onError(message: String) {
        view.enableSaveButton()
        view.hideProgress()
        view.showError(message)
    }

    override fun onNotReachable() {
        view.enableSaveButton()
        view.hideProgress()
        view.showNotReachableError()
    }

    override fun onSaveProfileError(message: String) {
        view.enableSaveButton()
        view.hideProgress()
        view.showError(message)
    }

    /**
     * The returned user is not kept; the presenter's own copy stays as it was.
     */
    override fun onSaveProfileSuccess(user: User) {
        view.enableSaveButton()
        view.hideProgress()
        view.closeDialog()
    }

    override fun onSettingsLoadSuccess(appSettings: AppSettings) {
        // Copied so that the toggle handlers change the presenter's object until Save writes it.
        this.appSettings = appSettings.copy()
        view.showAppSettings(
            this.appSettings.notificationsEnabled,
            this.appSettings.screenOnEnabled,
            this.appSettings.nightModeEnabled)
    }

    override fun onSuccessBikeBrands(bikes: ArrayList<BikeBrand>) {
        val items = ArrayList<String>()
        for (bike in bikes) items.add(bike.name)

        // Items keep the order of bikes, so a position in the view is also an index into bikes.
        view.populateBikes(items)

        // If we have motorbike info
        if (user.bikes.isNotEmpty()) {
            // Only the first of the user's bikes is preselected, matched by name. With no match,
            // nothing is selected.
            val brand = user.bikes[0].brand

            // Search into list
            for (pos in bikes.indices) {
                if (bikes[pos].name == brand) {
                    Timber.i("[SettingsPresenter::onSuccessBikeBrands]: Motorbike brand found $brand")
                    view.selectBike(pos)
                    break
                }
            }
        }
    }

    override fun onSuccessBikeModels(models: ArrayList<BikeModel>) {
        Timber.i("[SettingsPresenter::onSuccessBikeModels]: models = $models")

        val items = ArrayList<String>()
        for (model in models) items.add(model.model)

        // Filled in the same order as models, so findModel(position) in onSelectModel can resolve
        // the view position.
        view.populateModels(items)

        // If we have motorbike info
        if (user.bikes.isNotEmpty()) {
            val model = user.bikes[0].model

            // Search into list
            for (pos in models.indices) {
                if (models[pos].model == model) {
                    Timber.i("[SettingsPresenter::onSuccessBikeModels]: Motorbike model found $model")
                    view.selectModel(pos)
                    break
                }
            }
        }
    }

    override fun onSuccessBikeYears(years: ArrayList<BikeYear>) {
        Timber.i("[SettingsPresenter::onSuccessBikeYears]: years = $years")

        val items = ArrayList<String>()
        for (year in years) items.add(year.year)

        view.populateYears(items)

        // If we have motorbike info
        if (user.bikes.isNotEmpty()) {
            val year = user.bikes[0].year

            // Search into list
            for (pos in years.indices) {
                if (years[pos].year == year) {
                    Timber.i("[SettingsPresenter::onSuccessBikeYears]: Motorbike year found $year")
                    view.selectYear(pos)
                    break
                }
            }
        }

        // This is the end of the brand, model and year chain started by onSelectBike, which
        // disabled saving; outside the save callbacks, this is the only place that enables it.
        view.enableSaveButton()
    }

    override fun init() {
        // Without a cached user, the default User() stays in use.
        UserInteractor.Cache.user?.let { user = it.copy() }

        resourceInteractor.getBikes(this)

        // Only slots 0 and 1 are shown; any higher index is reported instead. An empty list runs
        // no loop (0..-1), and a list of three shows indices 0 and 1 and records index 2.
        for (i in 0..user.contacts.size - 1)
            if (i < 2) {
                if (user.contacts[i] != null) {
                    user.contacts[i]?.let { view.showContact(it.name, i) }
                }
            } else {
                FirebaseCrashlytics.getInstance()
                    .recordException(Throwable("Índice de contacto no definido ${i}: ${user.contacts[i]}"))
            }

        view.showName(user.name)
        view.showEmail(user.email)

        view.fillHealthInfo(user.healthInfo1, user.healthInfo2)

        // Settings are loaded last; the values reach the view through onSettingsLoadSuccess.
        appSettingsInteractor.loadSettings(this)
    }

    override fun onSaveClick() {
        // checkEmergencyContact also turns an empty list into two empty slots, so the later
        // indexing has somewhere to write.
        if (!checkEmergencyContact()) {
            view.showFillEmergencyContacts()
            return
        }

        MixPanelAnalyticsService.track(
            MixPanelAnalyticsService.AnalyticsEventType.ACTION_SAVE_SETTINGS.value)

        view.disableSaveButton()
        view.showProgress()

        // The ECTS sheet stores its level itself; it is read again so Save does not write back the
        // level loaded when Settings opened.
        appSettings.ectsRange = appSettingsInteractor.getEctsRange()
        appSettingsInteractor.saveSettings(appSettings, this)

        // Submit possible changes
        userInteractor.saveProfile(user, this)
    }

    override fun onSelectBike(position: Int) {
        Timber.i("[SettingsPresenter::onSelectBike]: Selected bike = $position")

        // A position past the cached brand list is ignored and the save button is left as it is.
        if (position >= ResourceInteractor.Cache.bikes.size ) {
            return
        }

        view.disableSaveButton()
        // Indexes the cached brands, so that list must be in the order passed to populateBikes.
        user.selectedBike = ResourceInteractor.Cache.bikes[position]

        view.showProgressModels()
        resourceInteractor.getBikeModels(user.selectedBike!!, this)
    }

    override fun onSelectYear(position: Int) {
        Timber.i("[SettingsPresenter::onYearSelected]: Selected year = $position")

        // A year is kept only when a brand and a model are already chosen; it is stored on the
        // selected model.
        if (user.selectedBike == null) {
            return
        }

        if (user.selectedBike!!.selectedModel == null) {
            return
        }

        val model = user.selectedBike!!.selectedModel
        model!!.selectedBikeYear = user.selectedBike!!.selectedModel!!.findYear(position)
    }

    override fun onSelectModel(position: Int) {
        Timber.i("[SettingsPresenter::onSelectModel]: Selected model = $position")

        if (user.selectedBike == null) {
            return
        }

        // Set selected model
        user.selectedBike!!.selectedModel = user.selectedBike?.findModel(position)

        if (user.selectedBike!!.selectedModel == null) {
            Timber.e("[SettingsPresenter::onSelectModel]: Brand model has not been found in list model of brand ${user.selectedBike!!.name}")
            return
        }

        view.showProgressYears()
        resourceInteractor.getBikeYears(user.selectedBike!!.selectedModel!!, this)
    }

    override fun onNameChanged(name: String) {
        Timber.i("[SettingsPresenter::onUsernameChanged]: $name (${name.length})")
        // Names that fail isValidName are dropped silently, so the previous name is kept.
        if (userInteractor.isValidName(name)) user.name = name
    }

    /**
     * REMOVE CONTACT (IF EXISTS - Set to null)
     * OR
     * CALL CONTACT MANAGER
     */
    override fun onContactClick(contactId: Int) {
        currentContact = contactId

        // With an empty list there is no slot to clear, so the picker opens; the two empty slots
        // are made first, as onSaveClick makes them, because onSelectContact writes to
        // currentContact.
        if (user.contacts.isEmpty()) {
            user.contacts = arrayListOf(null, null)
            view.openContacts()
            return
        }

        // Tapping an empty slot opens the picker, and tapping a filled slot clears it at once.
        if (user.contacts[contactId] == null) {
            view.openContacts()
        } else {
            user.contacts[contactId] = null
            view.clearContact(contactId)
        }
    }

    override fun onCancelContactsPermissions() {
        view.showContactsPermissionsError()
    }

    override fun onSelectContact(name: String, phone: String) {
        Timber.i("[SettingsPresenter::onSelectContact]: Name = $name; Phone = $phone")

        // Get región code
        val locale = Locale.getDefault()
        // Used as the default region for numbers written without an international prefix.
        val country = locale.country.toUpperCase()

        try {
            val number = phoneNumberUtil.parse(phone, country)
            if (phoneNumberUtil.isValidNumber(number)) {
                // Stored as the country code followed by the national number, with no plus sign or
                // spaces: "+34 600 123 456" gives 34 and 600123456, so "34600123456".
                val reformattedPhone = number.countryCode.toString() + number.nationalNumber
                user.contacts[currentContact] = EmergencyContact(name = name, phone = reformattedPhone)
                view.showContact(name, currentContact)

            } else {
                view.showInvalidPhoneError()
            }

        } catch (e: Exception) {
            // Parse failures are recorded with the raw phone text and shown to the user the same
            // way as a number that fails validation.
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("$e: Phone = $phone"))
            view.showInvalidPhoneError()
        }
    }

    override fun onNotificationsEnabledChanged(value: Boolean) {
        // The toggles only change the local copy; onSaveClick persists it.
        appSettings.notificationsEnabled = value
    }

    override fun onScreenOnEnabledChanged(value: Boolean) {
        appSettings.screenOnEnabled = value
    }

    override fun onNightModeEnabledChanged(value: Boolean) {
        appSettings.nightModeEnabled = value
    }

    override fun onLogoutClick() {
        view.showLogoutQuestion()
    }

    override fun onLogoutSuccess() {
        view.exit()
    }

    override fun onConfirmLogout() {
        view.showProgress()

        MixPanelAnalyticsService.track(
            MixPanelAnalyticsService.AnalyticsEventType.ACTION_LOGOUT.value)

        // The route is stopped before the logout steps begin.
        locationInteractor.stopRoute()
        logout()
    }

    override fun onCancelLogout() {
        // no action
    }

    private fun logout() {
        // The local cleanup runs before the server logout is asked for, so it has already happened
        // whether or not the logout succeeds.
        notificationInteractor.cleanBadge()
        notificationInteractor.removeNotifications()
        pushInteractor.unsubscribeChannels()

        // On success, onLogoutSuccess closes the screen through view.exit.
        userInteractor.logout(this)
    }

    override fun onTosClick() {
        view.openTos()
    }

    override fun onHealthInfo1Changed(text: String) {
        user.healthInfo1 = text
    }

    override fun onHealthInfo2Changed(text: String) {
        user.healthInfo2 = text
    }

    override fun onEctsSettingsClick() {
        view.openEctsSettings()
    }

    /**
     * Once the list has entries, at least two slots are expected. It returns true when either slot
     * holds a contact.
     */
    fun checkEmergencyContact(): Boolean {
        if (user.contacts.size == 0) {
            user.contacts = arrayListOf(null, null)
        }

        return (user.contacts[0] != null || user.contacts[1] != null)
    }
}
