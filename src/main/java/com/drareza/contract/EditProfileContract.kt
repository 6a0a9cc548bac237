/*
 * Defines the contract for a multi-step profile editor. The steps cover phone entry with a code
 * check, profile data, emergency contacts, additional info and app settings. Each step reports
 * back to the presenter through its loaded callback. The view moves between steps with a
 * forwardTransition flag that sets the direction of the transition. Bike, model and year lists are
 * filled by the view's populate methods, with progress shown while they load, and picked by
 * integer position. The phone code is entered one digit field at a time: digit ids tie
 * onPhoneCodeDigitChanged and onPhoneCodeDigitFocus to the view's focusCode and clearDigit. The
 * flow ends by leaving for the main screen, onboarding or login.
 */
package com.drareza.contract

import java.io.File
import java.util.ArrayList

interface EditProfileContract {
    interface IPresenter {

        fun init()

        fun onAppSettingsStepLoaded()

        fun onBackPressed()

        fun onChangePictureClick()

        fun onSelectPicture(file: File)

        fun onOpenCamera()

        fun onOpenCameraClick()

        fun onOpenGalleryClick()

        fun onPhoneChanged(phone: String)

        fun onNextStepClick()

        fun onPreviousStepClick()

        fun onExitClick()

        fun onCancelLogout()

        fun onConfirmLogout()

        fun onPhoneScreenLoaded()

        fun onInfoStepLoaded()

        fun onProfileStepLoaded()

        /**
         * The selection is an Int position, the same kind of value the view's selectBike takes.
         * The model and year selections follow the same pattern.
         */
        fun onSelectBike(position: Int)

        fun onSelectModel(position: Int)

        fun onHealthInfo1Changed(info: String)

        fun onHealthInfo2Changed(info: String)

        fun onUsernameChanged(username: String)

        /**
         * The prefix comes with a separate country code string, so both are available when the
         * phone number is validated.
         */
        fun onPrefixChanged(prefix: String, countryCode: String)

        fun onYearSelected(position: Int)

        /**
         * A picked contact arrives as a name and a phone. The view's showContact and clearContact
         * then refer to it by an Int contactId, the same id taken by onContactClick.
         */
        fun onSelectedContact(name: String, phone: String)

        fun onContactsStepLoaded()

        fun onCancelContactsPermissions()

        fun onContactClick(contactId: Int)

        fun onConfirmPhoneClick()

        /**
         * digitId names which code field changed, and code is that field's text. The same ids are
         * used by focusCode and clearDigit to move focus or reset a field.
         */
        fun onPhoneCodeDigitChanged(digitId: Int, code: String)

        fun onPhoneCodeDigitFocus(digit: Int)

        /**
         * This flag and onScreenOnEnabledChanged carry the two values the view receives together
         * in showAppSettings.
         */
        fun onNotificationsEnabledChanged(value: Boolean)

        fun onScreenOnEnabledChanged(value: Boolean)
    }

    interface IView {
        /**
         * Every step method takes forwardTransition, so moving back needs false and moving forward
         * needs true.
         */
        fun showAdditionalInfo(forwardTransition: Boolean)

        fun showAppConfig(forwardTransition: Boolean)

        fun showPhoneNumber(phone: String)

        fun showName(name: String)

        fun showInvalidPhoneError()

        fun showPicture(url: String)

        fun showPicture(file: File)

        fun requestCameraPermissions()

        fun openGallery()

        fun openCamera()

        fun showPictureSourceDialog()

        fun showHeaderName(name: String)

        fun showHeaderBike(bike: String)

        fun showLogoutQuestion()

        fun navToLogin()

        fun hideKeyboard()

        fun navToOnboarding()

        fun showNotCompletedStep()

        fun navToMain()

        fun populateBikes(bikes: ArrayList<String>)

        fun populateModels(models: ArrayList<String>)

        fun showHealthInfo(healthInfo1: String, healthInfo2: String)

        fun showPhoneLayout(forwardTransition: Boolean)

        fun showError(message: String)

        fun showEditProfile(forwardTransition: Boolean)

        fun populateYears(years: ArrayList<String>)

        fun showPhoneInHeader()

        fun hidePhoneInHeader()

        fun openContacts()

        fun showContact(name: String, contactId: Int)

        fun hideUsernameKeyboard()

        fun showEditContacts(forwardTransition: Boolean)

        fun hidePhoneCodeLayout()

        fun clearContact(contactId: Int)

        fun focusCode(digitId: Int)

        fun enableContinueButton()

        fun disableContinueButton()

        fun hidePhoneCodeKeyboard()

        fun showPhoneCodeLayout()

        fun clearDigit(digit: Int)

        fun selectBike(position: Int)

        fun selectModel(position: Int)

        fun selectYear(position: Int)

        fun showBackButtonAsArrow()

        fun showBackButtonAsCross()

        fun hideBackButton()

        fun updatePhoneNumberInHeader(phone: String)

        /**
         * The default prefix is chosen from a locale string, not from a numeric code.
         */
        fun showDefaultPhonePrefix(locale: String)

        fun showContactsPermissionsError()

        fun showAppSettings(notificationsEnabled: Boolean, screenOnEnabled: Boolean)

        fun showFillEmergencyContacts()

        /**
         * The phone number is passed to the dialog before onConfirmPhoneClick is expected.
         */
        fun showConfirmPhoneDialog(phone: String)

        fun showProgressBikes()

        fun showProgressModels()

        fun showProgressYears()
    }
}
