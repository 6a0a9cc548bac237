/*
 * Drives a multi-step profile-editing wizard: it keeps a working User and AppSettings in memory,
 * checks that each step is complete before moving on, and tells the view which page to draw.
 * onNextStepClick is the central dispatcher: it validates the current step, saves that step's
 * data, then either advances currentStep or starts an async interactor call whose success callback
 * re-enters onNextStepClick. Bike brand, model and year lists load as a chain of
 * ResourceInteractor callbacks, each pre-selecting the user's first saved bike. The phone steps
 * first confirm the number and request a code, then check the code typed digit by digit. The last
 * step saves the profile, and logout clears notifications and push channels first.
 */
package com.drareza.presenter

import com.drareza.contract.EditProfileContract
import com.drareza.model.entity.AppSettings
import com.drareza.model.entity.BikeBrand
import com.drareza.model.entity.BikeModel
import com.drareza.model.entity.BikeYear
import com.drareza.model.entity.EmergencyContact
import com.drareza.model.entity.User
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.ResourceInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.MixPanelAnalyticsService
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.io.File
import java.util.ArrayList
import java.util.Locale

import timber.log.Timber

class EditProfilePresenter(private val view: EditProfileContract.IView,
                           private val userInteractor: UserInteractor,
                           private val appSettingsInteractor: AppSettingsInteractor,
                           private val resourceInteractor: ResourceInteractor,
                           private val phoneNumberUtil: PhoneNumberUtil,
                           private val notificationInteractor: NotificationInteractor,
                           private val pushInteractor: PushInteractor) :
    EditProfileContract.IPresenter,
    ResourceInteractor.OnGetBikeBrandsListener,
    ResourceInteractor.OnGetBikeModelsListener,
    ResourceInteractor.OnGetBikeYearsListener,
    AppSettingsInteractor.OnSettingsLoadListener,
    UserInteractor.OnRequestPhoneCodeListener,
    UserInteractor.OnCheckPhoneCodeListener,
    UserInteractor.OnSaveProfileListener {

    /**
     * Index of the code field that should take focus next; reset to 0 whenever the code layout is
     * shown.
     */
    private var currentDigit: Int = 0

    /**
     * Last picture file the user picked; it is mirrored into user.picture so onProfileStepLoaded
     * can prefer it over the stored photo.
     */
    private var filePicture: File? = null

    // Pages in Edit Profile
    private var validatedPhoneNumber = false
    /**
     * The step values 0..5 are consecutive on purpose, because navigation moves between steps with
     * ++, -- and += 2 / -= 2 rather than by name (for example STEP_APP + 2 ==
     * STEP_PHONE_VALIDATION).
     */
    var STEP_PROFILE = 0
        private set
    val STEP_CONTACTS = 1
    val STEP_APP = 2
    val STEP_PHONE = 3
    val STEP_PHONE_VALIDATION = 4
    val STEP_INFO = 5
    /**
     * onNextStepClick draws a page only while currentStep <= LAST_STEP, and STEP_INFO ends the
     * wizard by saving instead of advancing.
     */
    val LAST_STEP = STEP_INFO

    /**
     * Starts at -1 so that the first onNextStepClick from init passes isStepCompleted (no step
     * matches) and increments to STEP_PROFILE.
     */
    private var currentStep = -1
    /**
     * Emergency contact slot the user last tapped; -1 means no slot, and onSelectedContact ignores
     * picks in that state.
     */
    private var currentContact = -1

    /**
     * Working profile edited by every step; it is sent to the server only from STEP_INFO via
     * saveProfile.
     */
    private var user: User = User()
    /**
     * Holds defaults until onSettingsLoadSuccess replaces it; the toggle handlers mutate this
     * instance, and it is saved when leaving STEP_APP.
     */
    private var appSettings = AppSettings()

    /**
     * Edits the result of copy() rather than the cached user instance, when a cached user exists;
     * otherwise a blank User is used. It also clears the phone-confirmation flag and the contact
     * slot, then calls onNextStepClick to move from step -1 to the profile page.
     */
    override fun init() {
        Timber.d("Initializing EditProfile")
        if (UserInteractor.Cache.user != null) {
            user = UserInteractor.Cache.user!!.copy()
        }
        validatedPhoneNumber = false
        currentContact = -1
        onNextStepClick()
    }

    /**
     * Shared error callback: it only logs the message and shows it, and it leaves currentStep
     * unchanged.
     */
    override fun onError(message: String) {
        Timber.i("[EditProfilePresenter::onError]: Error = $message")
        view.showError(message)
    }

    /**
     * Only logs; nothing is shown to the user and no state changes.
     */
    override fun onNotReachable() {
        Timber.i("[EditProfilePresenter::onNotReachable]")
    }

    /**
     * The brands list is built with map, which keeps the order of bikes, so an index into bikes is
     * also an index into the spinner. The user's first saved bike, if any, is pre-selected by
     * brand name.
     */
    override fun onSuccessBikeBrands(bikes: ArrayList<BikeBrand>) {
        Timber.i("[EditProfilePresenter::onSuccessBikeBrands]: bikes = $bikes")
        val brands = ArrayList<String>(bikes.map { it.name })
        view.populateBikes(brands)
        if (user.bikes.isNotEmpty()) {
            val userBrand = user.bikes[0].brand
            if (bikes.any { it.name == userBrand }) {
                // Same as indexOfFirst: with bikes [A, B, C] and saved brand "B", index = 1.
                val index = bikes.indexOf(bikes.first { it.name == userBrand })
                Timber.i("[EditProfilePresenter::onSuccessBikeBrands]: Motorbike brand found $userBrand")
                view.selectBike(index)
            }
        }
    }

    /**
     * Mirrors onSuccessBikeBrands for models: it populates names in list order and pre-selects the
     * model of user.bikes[0] when one matches exactly.
     */
    override fun onSuccessBikeModels(models: ArrayList<BikeModel>) {
        Timber.i("[EditProfilePresenter::onSuccessBikeModels]: models = $models")
        val modelsNames = ArrayList(models.map { it.model })
        view.populateModels(modelsNames)
        if (user.bikes.isNotEmpty()) {
            val userModel = user.bikes[0].model
            if (modelsNames.any { it == userModel }) {
                // Picks the first exact match, so with duplicate names the earliest position wins.
                val index = modelsNames.indexOf(modelsNames.first { it == userModel })
                Timber.i("[EditProfilePresenter::onSuccessBikeModels]: Motorbike model found $userModel")
                view.selectModel(index)
            }
        }
    }

    /**
     * Last link of the brand → model → year chain: it fills the year spinner and pre-selects the
     * saved year. If the saved year is "" (no year chosen), a selection happens only if a year
     * entry equals "".
     */
    override fun onSuccessBikeYears(years: ArrayList<BikeYear>) {
        Timber.i("[EditProfilePresenter::onSuccessBikeYears]: years = $years")
        val yearsNames = ArrayList(years.map { it.year })
        view.populateYears(yearsNames)
        if (user.bikes.isNotEmpty()) {
            val userYear = user.bikes[0].year
            if (yearsNames.any { it == userYear }) {
                val index = yearsNames.indexOf(yearsNames.first { it == userYear })
                Timber.i("[EditProfilePresenter::onSuccessBikeYears]: Motorbike year found $userYear")
                view.selectYear(index)
            }
        }
    }

    /**
     * Keeps its own copy so that the toggle handlers below edit this presenter's instance rather
     * than the object passed in.
     */
    override fun onSettingsLoadSuccess(appSettings: AppSettings) {
        this.appSettings = appSettings.copy()
        view.showAppSettings(this.appSettings.notificationsEnabled, this.appSettings.screenOnEnabled)
    }

    /**
     * The entered code and currentStep are kept, so the user can correct digits and press continue
     * again.
     */
    override fun onCheckPhoneCodeError(message: String) {
        view.showError(message)
    }

    /**
     * Marks the phone as verified, then re-enters onNextStepClick at STEP_PHONE_VALIDATION.
     * validatedPhone now skips a second check, so the flow advances to STEP_INFO.
     */
    override fun onCheckPhoneCodeSuccess() {
        user.validatedPhone = true
        user.phoneRequest = false
        onNextStepClick()
    }

    /**
     * Clears the confirmation flag so that the next continue on STEP_PHONE shows the confirm
     * dialog again.
     */
    override fun onRequestPhoneCodeError(message: String) {
        validatedPhoneNumber = false
        view.showError(message)
    }

    /**
     * phoneRequest = true lets onNextStepClick (still at STEP_PHONE, flag already set by
     * onConfirmPhoneClick) advance to STEP_PHONE_VALIDATION. It also lets later visits jump
     * straight to the code layout.
     */
    override fun onRequestPhoneCodeSuccess() {
        user.phoneRequest = true
        onNextStepClick()
    }

    override fun onSaveProfileError(message: String) {
        Timber.i("[EditProfilePresenter::onSaveProfileError]: $message")
        view.showError(message);
    }


    /**
     * The user passed in is not used; navigation depends only on determineOnboardingShowing().
     */
    override fun onSaveProfileSuccess(user: User) {
        Timber.i("[EditProfilePresenter::onSaveProfileSuccess]")
        if (userInteractor.determineOnboardingShowing()) {
            view.navToOnboarding()
        } else {
            view.navToMain()
        }
    }


    /**
     * Gate for onNextStepClick. STEP_APP, STEP_PHONE, STEP_INFO and the initial -1 always count as
     * complete; their checks, if any, happen inside onNextStepClick or through button enabling.
     */
    private fun isStepCompleted(step: Int): Boolean {
        user.let {
            // name, bike brand and bike model must be filled
            if (step == STEP_PROFILE) {
                if (it.name.isEmpty()) {
                    return false
                }
                if (it.selectedBike == null) {
                    return false
                }
                if (it.selectedBike!!.selectedModel == null) {
                    return false
                }
            } else if (step ==  STEP_CONTACTS) {
                // At least one contact
                if (it.getEmergencyContactsCount() < 1) {
                    return false
                }

            }  else if (step == STEP_PHONE_VALIDATION) {
                // All code digits must be filled; a digit that failed to parse is stored as -1 by
                // onPhoneCodeDigitChanged.
                if (!it.isCompleteCode()) {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Saves a temporal motorbike selected by user
     */
    private fun saveMotorbike(bike: BikeBrand) {
        // Only slot 0 of user.bikes is written: it is added when the list is empty and overwritten
        // otherwise, so any later entries are left unchanged.
        user.let {
            val bikeBrand = bike.name
            // The !! relies on isStepCompleted(STEP_PROFILE) having checked that selectedModel is
            // non-null before onNextStepClick calls this.
            val bikeModel = bike.selectedModel!!.model
            // The year is optional, so a bike without a chosen year is stored with "" as its year.
            val bikeYear = if (bike.selectedModel!!.selectedBikeYear != null) {
                bike.selectedModel!!.selectedBikeYear!!.year
            } else {
                ""
            }
            val userBike = User.UserBike(bikeBrand, bikeModel, bikeYear)
            if (it.bikes.isEmpty()) {
                it.bikes.add(userBike)
            } else {
                it.bikes[0] = userBike
            }
        }

    }

    /**
     * Each branch saves the step being left, then the shared tail increments currentStep and draws
     * the next page. Branches that start an async call return early, and the listener callback
     * calls this method again once the call succeeds.
     */
    override fun onNextStepClick() {
        // verificar que el paso actual se haya completado
        if (!isStepCompleted(currentStep)) {
            // Only the contacts step has its own message; the other steps share the generic
            // not-completed prompt.
            if (currentStep == STEP_CONTACTS) {
                view.showFillEmergencyContacts()
            } else {
                view.showNotCompletedStep()
            }

            return
        }

        // Actualizar datos de la pantalla anterior
        if (currentStep == STEP_PROFILE) {
            // The !! is covered by isStepCompleted, which just rejected a null selectedBike.
            saveMotorbike(user.selectedBike!!)
            view.showHeaderBike(user.getMotorbike())
        } else if (currentStep == STEP_APP) {
            user.also {
                appSettingsInteractor.saveSettings(appSettings, null)

                // Skips phone pages the user has already done. If phoneRequest is set, 2 → 3 here
                // and → 4 at the tail, which lands on code entry. If validatedPhone is set, 2 → 4
                // here and → 5 at the tail, which lands on STEP_INFO.
                if (it.phoneRequest) {
                    currentStep++
                } else if (it.validatedPhone) {
                   currentStep += 2
                }
            }
        }
        else if (currentStep == STEP_PHONE) {
            // validatedPhoneNumber becomes true only in onConfirmPhoneClick; inflateView resets it
            // each time STEP_PHONE is drawn, so every visit asks for confirmation.
            if (!validatedPhoneNumber) {
                // Ask the user to confirm the phone number
                view.showConfirmPhoneDialog(user.getPhoneWithPrefix())
                return
            }

        }
        else if (currentStep == STEP_PHONE_VALIDATION) {
            user.let {
                if (!it.validatedPhone) { // do not check again if phone already validated
                    // When the code is incomplete, no request is made. In practice isStepCompleted
                    // has already returned on that case, so with an unvalidated phone this always
                    // sends the check and waits for its callback.
                    if(it.isCompleteCode()) {
                        userInteractor.checkPhoneCode(it.getCodeNumber(), this)
                        return
                    }
                }
            }
        } else if (currentStep == STEP_INFO) {
            // Final step: the wizard does not advance. onSaveProfileSuccess or onSaveProfileError
            // decides what happens next.
            userInteractor.saveProfile(user, this)
            return
        }

        // 1. Siguiente paso
        // 2. Dibujar tanto header como cuerpo de la vista
        currentStep++
        if (currentStep <= LAST_STEP) {
            // Guards against drawing a step past STEP_INFO.
            inflateView(currentStep, true)
        }
    }

    /**
     * Starts the brand download, whose callback then pre-selects the saved bike. A newly picked
     * picture file takes precedence over the stored photo URL.
     */
    override fun onProfileStepLoaded() {
       Timber.i("onProfileStepLoaded")
        view.showProgressBikes()

        // Download bikes to populate into the bikes spinner
        resourceInteractor.getBikes(this)

        // Load data in case of names selected
        view.showName(user.name)
        // hasPhoto() is consulted only when no local file was picked in this session.
        if (user.picture != null) {
            view.showPicture(user.picture!!)
        } else if (user.hasPhoto()){
            view.showPicture(user.photo)
        }
    }

    /**
     * Contacts are fixed slots that may be null, and each non-null slot is shown at its own index
     * so the view keeps slot positions.
     */
    override fun onContactsStepLoaded() {
        Timber.i("[EditProfilePresenter::onContactsStepLoaded]")

        // Empty slots are skipped, leaving their view rows untouched.
        for (i in  0 until user.contacts.size) {
            // Set name
            if (user.contacts[i] != null) {
                view.showContact(user.contacts[i]!!.name, i)
            }
        }
    }

    /**
     * Settings arrive asynchronously through onSettingsLoadSuccess, which replaces the in-memory
     * appSettings.
     */
    override fun onAppSettingsStepLoaded() {
        Timber.i("[EditProfilePresenter::onAppSettingsStepLoaded]")
        appSettingsInteractor.loadSettings(this)
    }

    /**
     * Shows the same data that inflateView already pushed for STEP_INFO, once the page reports it
     * has loaded.
     */
    override fun onInfoStepLoaded() {
        Timber.i("[EditProfilePresenter::onInfoStepLoaded]: ${user.healthInfo1}; ${user.healthInfo2}")
        view.showHealthInfo(user.healthInfo1, user.healthInfo2)
    }

    /**
     * This changes memory only; it is persisted when the user continues past STEP_APP.
     */
    override fun onNotificationsEnabledChanged(value: Boolean) {
        appSettings.notificationsEnabled = value
    }

    override fun onScreenOnEnabledChanged(value: Boolean) {
        appSettings.screenOnEnabled = value
    }

    /**
     * Draws the page for a step and updates the shared header. forwardTransition selects the
     * animation direction: true when coming from onNextStepClick and false when going back.
     */
    private fun inflateView(step: Int, forwardTransition: Boolean) {
       view.hideKeyboard()
        // The phone is only shown in the header once getPhoneWithPrefix() is longer than 6 characters,
        // which treats shorter strings as not yet entered.
        if (user.getPhoneWithPrefix().length > 6) {
            view.updatePhoneNumberInHeader(user.getPhoneWithPrefix())
            view.showPhoneInHeader()
        } else {
            view.hidePhoneInHeader()
        }

        // Continue starts disabled on the profile page and is re-enabled by onUsernameChanged when
        // a valid name is typed.
        if (step == STEP_PROFILE) {
            view.showEditProfile(forwardTransition)
            view.disableContinueButton()
        } else if (step == STEP_CONTACTS) {
            view.showBackButtonAsArrow()
            view.showEditContacts(forwardTransition)
        } else if (step == STEP_APP) {
            view.showBackButtonAsArrow()
            view.showAppConfig(forwardTransition)
            view.enableContinueButton()
        } else if (step == STEP_INFO) {
            view.showHealthInfo(user.healthInfo1, user.healthInfo2)
            view.showBackButtonAsArrow()
            view.showAdditionalInfo(forwardTransition)
        } else if (step == STEP_PHONE) {
            // Resetting the flag here forces the confirm dialog on every visit, including after
            // coming back from later steps.
            validatedPhoneNumber = false
            view.disableContinueButton()
            view.showBackButtonAsArrow()
            view.showPhoneLayout(forwardTransition)
            view.hideKeyboard()
        } else if (step == STEP_PHONE_VALIDATION) {
            // The code page is drawn by navToPhoneValidation, which also clears any previous code.
            navToPhoneValidation()
        } else {
            Timber.i("[EditProfilePresenter::inflateView]: invalid step")
        }
    }

    /**
     * Clears both the typed digits and the focus index so that a new code starts from field 0. The
     * back button is hidden, so leaving this page goes through onBackPressed.
     */
    private fun navToPhoneValidation() {
        currentDigit = 0
        user.resetCode()
        view.disableContinueButton()
        view.hideBackButton()
        view.showPhoneCodeLayout()
    }

    /**
     * When a code has already been requested, the phone screen switches straight to the code
     * layout; currentStep is left as it is.
     */
    override fun onPhoneScreenLoaded() {
        user.let {
            if (it.phoneRequest) {
                navToPhoneValidation()
            }
        }
    }

    /**
     * Does nothing on STEP_PROFILE. From STEP_INFO it steps down twice: the recursive call moves 4
     * → 3 and draws STEP_PHONE, never the code page.
     */
    override fun onPreviousStepClick() {
        // load previous step
        if (currentStep > STEP_PROFILE) {
            // Trace: 5 → 4 here; the recursive call sees 4, which is not STEP_INFO, so it
            // decrements to 3 and inflates STEP_PHONE backwards.
            if (currentStep == STEP_INFO) {
                currentStep--
                onPreviousStepClick() // skip the phone validation step
            } else {
                currentStep--
                inflateView(currentStep, false)
            }
        }
    }

    /**
     * The year is stored on the selected model object, which saveMotorbike later reads; without a
     * selected brand and model the pick is ignored.
     */
    override fun onYearSelected(position: Int) {
        Timber.i("[EditProfilePresenter::onYearSelected]: Selected year = $position")
        // store the year selected for the selected model
        user.let {
            // Elvis return exits the whole method when no brand or model is selected yet.
            val selectedModel = it.selectedBike?.selectedModel ?: return
            val yearName = selectedModel.findYear(position)
            selectedModel.selectedBikeYear = yearName
        }
    }

    /**
     * Second link of the spinner chain: it resolves the model on the selected brand, then loads
     * its years, which arrive in onSuccessBikeYears.
     */
    override fun onSelectModel(position: Int) {
        Timber.i("[EditProfilePresenter::onSelectModel]: Selected model = $position")
        // 1. find the model of the selected brand at the given position
        // 2. if found, then populate years from that model
        // 3. if not found, then log the error
        user.let {
            if (it.selectedBike == null) {
                return
            }
            // The selectedModel is replaced even when findModel returns null, which clears an
            // earlier choice so that STEP_PROFILE counts as incomplete.
            it.selectedBike?.selectedModel = it.selectedBike?.findModel(position)
            val bikeModel = it.selectedBike?.selectedModel

            if (bikeModel == null) {
                Timber.e("[EditProfilePresenter::onSelectModel]: Brand model has not been found in list model of brand ${it.selectedBike?.name}")
                return

            } else { // populate bike years
                view.showProgressYears()
                resourceInteractor.getBikeYears(bikeModel, this)
            }
        }
    }

    /**
     * The spinner position indexes ResourceInteractor.Cache.bikes directly, so it relies on the
     * spinner having been filled in the same order as that cache.
     */
    override fun onSelectBike(position: Int) {
        Timber.i("[EditProfilePresenter::onSelectBike]: Selected bike = $position")
        // An out-of-range position leaves the previous selection unchanged.
        if (position >=  ResourceInteractor.Cache.bikes.size) {
            return
        }

        user.let {
            it.selectedBike = ResourceInteractor.Cache.bikes[position]

            view.showProgressModels()
            resourceInteractor.getBikeModels(it.selectedBike!!, this)
        }
    }

    /**
     * Tapping a slot toggles it: an empty slot opens the contact picker, and a filled slot is
     * cleared. currentContact records which slot the pick should fill.
     */
    override fun onContactClick(contactId: Int) {
        currentContact = contactId
        // check if there is any saved contact, otherwise open contact list
        user.let {
            // With no slots at all, the picker opens without indexing the list.
            if (it.contacts.isEmpty()) {
                view.openContacts()
                return
            }

            // A cleared slot becomes null rather than being removed, so the other slots keep their
            // indexes.
            if (it.contacts[contactId] == null) {
                view.openContacts()
            } else { // clear name
                it.contacts[contactId] = null
                view.clearContact(contactId)
            }
        }
    }

    /**
     * Normalises a picked contact's phone with libphonenumber using the device country as the
     * default region, then stores it in the slot from onContactClick. currentContact is not reset
     * afterwards, so a later pick overwrites the same slot.
     */
    override fun onSelectedContact(name: String, phone: String) {
        Timber.i("[EditProfilePresenter::onSelectedContact]: Name = $name; Phone = $phone")
        // 1. process number format by adding regions code
        // 2. If number format is wrong, then show error message saying that the number is wrong
        // 3. Else, reaload contact's layout
        if (currentContact == -1) {
            return // no contact has been clicked
        }

        // Numbers without an international prefix are read as local to the device's locale
        // country, e.g. "ES" for a Spanish locale.
        val regionCode =  Locale.getDefault().country.toUpperCase()

        try {
            val number = phoneNumberUtil.parse(phone, regionCode)
            // Valid numbers are stored without '+' or spaces, as country code followed by national
            // number. For example, "+34 612 34 56 78" gives "34" + "612345678" = "34612345678".
            if (phoneNumberUtil.isValidNumber(number)) {
                // compose phone as country code followed by national number
                val phoneReformatted = number.countryCode.toString() +
                        number.nationalNumber.toString()

                user.let {
                    it.contacts[currentContact] = EmergencyContact(name = name, phone = phoneReformatted)
                    view.showContact(name, currentContact)
                }

            } else {
                view.showInvalidPhoneError()
            }
        } catch (e: Exception) {
            // Any failure here, including parse errors, is sent to Crashlytics with the raw phone
            // text and shown as an invalid phone.
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("$e: Phone = $phone"))
            // if phone is not valid, show error
            view.showInvalidPhoneError()
        }
    }

    /**
     * Hardware back works like onPreviousStepClick but never lands on the code page. From
     * STEP_PHONE_VALIDATION it goes to STEP_APP. From STEP_INFO it goes to STEP_APP when the phone
     * is already verified, otherwise to STEP_PHONE.
     */
    override fun onBackPressed() {
        Timber.i("[EditProfilePresenter::onBackPressed]")
        // Trace: 4 → 3 here, then onPreviousStepClick moves 3 → 2 and draws STEP_APP.
        if (currentStep == STEP_PHONE_VALIDATION) {
            currentStep--
            onPreviousStepClick()
        } else if (currentStep == STEP_INFO) {
            // Verified phone: 5 → 3 here, then onPreviousStepClick moves 3 → 2, which skips both
            // phone pages. Otherwise onPreviousStepClick alone goes 5 → 3 to STEP_PHONE.
            if (user.validatedPhone) {
                currentStep -= 2
                onPreviousStepClick()
            } else {
                onPreviousStepClick()
            }
        } else {
            onPreviousStepClick()
        }
    }

    /**
     * Stores one typed digit at its field index and moves focus forward. For example, digitId 2
     * with "7" sets code[2] = 7 and focuses field 3.
     */
    override fun onPhoneCodeDigitChanged(digitId: Int, code: String) {
        try {
            user.code[digitId] = code.toInt()
            currentDigit = digitId + 1
            // Fields up to index 3 get focus. Once field 3 is filled, continue is enabled only if
            // every digit is set.
            if (currentDigit <= 3) {
                view.focusCode(currentDigit)
            } else {
                user.let {
                    if (it.isCompleteCode())  {
                        view.enableContinueButton()
                        view.hidePhoneCodeKeyboard()
                    }
                }
            }
        } catch (e: NumberFormatException) {
            // Non-numeric input, such as an empty string after clearing, marks the slot as -1,
            // which isCompleteCode treats as unfilled.
            user.code[digitId] = -1
        }
    }

    /**
     * Only the view's digit is cleared here; user.code keeps its value until the next
     * onPhoneCodeDigitChanged.
     */
    override fun onPhoneCodeDigitFocus(digit: Int) {
        view.clearDigit(digit)
    }

    /**
     * An invalid name disables continue but leaves user.name at its previous value; a valid name
     * is stored and shown in the header.
     */
    override fun onUsernameChanged(username: String) {
        Timber.i("[EditProfilePresenter::onUsernameChanged]: $username -> ${username.length}")
        if (!userInteractor.isValidName(username)) {
            view.disableContinueButton()
        } else {
            user.let {
                it.name = username
                view.showHeaderName(it.name)
                view.enableContinueButton()
            }
        }
    }

    /**
     * Validates the number against the country chosen in onPrefixChanged, then stores its digits
     * as a Long.
     */
    override fun onPhoneChanged(phone: String)  {
        Timber.i("[EditProfilePresenter::onPhoneChanged]: Phone = $phone")
        // Check for valid number once we have both prefix and phone
        if (isValidPhone(phone, user.userPhone.countryCode)) {
            // Removes everything except digits and dots, so "612 34-56 78" becomes "612345678". A
            // remaining dot makes toLong throw, which the catch turns into a disabled button.
            val sanitized = phone.replace("[^\\d.]".toRegex(), "")
            try {
                user.let {
                    it.userPhone.phone = sanitized.toLong()
                    view.showPhoneNumber(it.getPhoneWithPrefix())
                    view.enableContinueButton()
                }
            } catch (e: NumberFormatException) {
                Timber.i("[EditProfilePresenter::onPhoneChanged]: Number format exception = ${e.message}")
                view.disableContinueButton()
            }
        } else {
            view.disableContinueButton()
        }
    }

    /**
     * Prefix parsing runs first, so an unparsable prefix leaves both prefix and countryCode
     * unchanged and disables continue. Otherwise the stored phone is re-validated against the new
     * country.
     */
    override fun onPrefixChanged(prefix: String, countryCode: String)  {
        Timber.i("[EditProfilePresenter::onPrefixChanged]: Prefix = '$prefix'")

        try {
            // trim allows padded input, e.g. " 34" → 34.
            user.userPhone.prefix = prefix.trim().toInt()
            user.userPhone.countryCode = countryCode
        }
        catch (e: NumberFormatException) {
            Timber.i("[EditProfilePresenter::onPrefixChanged]: Number format exception = ${e.message}")
            view.disableContinueButton()
            return
        }

        // Check for valid number once we have both prefix and phone
        if (isValidPhone(user.userPhone.phone.toString(), user.userPhone.countryCode)) {
            // Reached only when the number already stored parses as valid for the new country
            // code.
            view.showPhoneNumber(user.getPhoneWithPrefix())
            view.enableContinueButton()
        } else {
            view.disableContinueButton()
        }
    }

    /**
     * Reports parse failures, such as an unknown region or non-numeric text, as invalid instead of
     * throwing.
     */
    private fun isValidPhone(number: String, code: String): Boolean {
        Timber.i("[EditProfilePresenter::isValidPhone] $number $code")

        try {
            val phone = phoneNumberUtil.parse(number, code)
            val validPhone = phoneNumberUtil.isValidNumber(phone)

            Timber.i("[EditProfilePresenter::isValidPhone] Valid $validPhone")

            return validPhone

        } catch (e: Exception) {
            Timber.i("[EditProfilePresenter::isValidPhone] Exception ${e.message}")
            return false
        }
    }

    /**
     * Sets the confirmation flag before the async code request; onRequestPhoneCodeError clears it,
     * and onRequestPhoneCodeSuccess moves to code entry.
     */
    override fun onConfirmPhoneClick() {
        user.let {
            view.updatePhoneNumberInHeader(it.getPhoneWithPrefix())

            // Mark phone as validated
            validatedPhoneNumber = true

            userInteractor.requestPhoneCode(it.userPhone.prefix, it.userPhone.phone, this)
        }
    }

    override fun onHealthInfo1Changed(info: String) {
        user.healthInfo1 = info
    }

    override fun onHealthInfo2Changed(info: String) {
        user.healthInfo2 = info
    }

    override fun onCancelContactsPermissions()  {
        view.showContactsPermissionsError()
    }


    override fun onOpenCameraClick() {
        view.requestCameraPermissions()
    }

    override fun onOpenGalleryClick() {
        view.openGallery()
    }

    override fun onChangePictureClick() {
        view.showPictureSourceDialog()
    }

    /**
     * The file is kept both on the presenter and on the working user, and the !! reads the value
     * assigned just above.
     */
    override fun onSelectPicture(file: File) {
        filePicture = file
        user.let {
            it.picture = filePicture
            view.showPicture(filePicture!!)
        }
    }

    override fun onOpenCamera() {
        view.openCamera()
    }

    override fun onExitClick() {
        view.showLogoutQuestion()
    }

    /**
     * Clears local notification state and push subscriptions before calling logout. The view goes
     * to login only from the success callback, so a failed logout keeps the user on this screen.
     */
    override fun onConfirmLogout() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_LOGOUT.value)
        notificationInteractor.cleanBadge()
        notificationInteractor.removeNotifications()
        pushInteractor.unsubscribeChannels()
        // Only a success callback is supplied here.
        userInteractor.logout(object: UserInteractor.OnLogoutListener {
            override fun onLogoutSuccess() {
                view.navToLogin()
            }
        })
    }

    /**
     * Declining the logout question needs no state change.
     */
    override fun onCancelLogout() {

    }
}
