/*
 * Covers the settings screen: profile name, health text, emergency contacts by position, and
 * cascading bike, model and year pickers, each with a progress state, plus three app toggles and
 * logout. The presenter receives one handler per field change, a save click and a logout
 * confirmation.
 */
package com.drareza.contract

interface SettingsContract {

    interface IView {
        fun exit()
        fun showError(message: String)
        fun showLogoutQuestion()
        fun closeDialog()
        fun showNotReachableError()
        fun showName(name: String)
        fun showEmail(email: String)
        fun fillHealthInfo(info1: String, info2: String)
        fun clearContact(position: Int)
        fun showContactsPermissionsError()
        fun disableSaveButton()
        fun enableSaveButton()
        fun openContacts()
        fun showInvalidPhoneError()
        fun showProgress()
        fun hideProgress()
        fun showFillEmergencyContacts()
        fun populateBikes(bikes: ArrayList<String>)
        fun showProgressBikes()
        /**
         * Bike, model and year share one pattern: they are filled with an ArrayList of Strings,
         * selected by position Int, and reported back as a position through onSelectBike,
         * onSelectModel and onSelectYear.
         */
        fun selectBike(position: Int)
        fun populateModels(models: ArrayList<String>)
        fun showProgressModels()
        fun selectModel(position: Int)
        fun populateYears(years: ArrayList<String>)
        fun showProgressYears()
        fun selectYear(position: Int)
        /**
         * The three flags pair with onNotificationsEnabledChanged, onScreenOnEnabledChanged and
         * onNightModeEnabledChanged on the presenter.
         */
        fun showAppSettings(
            notificationsEnabled: Boolean,
            screenOnEnabled: Boolean,
            nightModeEnabled: Boolean
        )

        fun openTos()
        fun openEctsSettings()
        fun showContact(contact: String, position: Int)
        fun resume()
    }

    interface IPresenter {
        fun init()
        fun onConfirmLogout()
        fun onCancelLogout()
        fun onLogoutClick()
        /**
         * contactId is an Int, like the position Int that showContact and clearContact take.
         */
        fun onContactClick(contactId: Int)
        fun onSelectContact(name: String, phone: String)
        fun onNameChanged(name: String)
        fun onSelectBike(position: Int)
        fun onSelectModel(position: Int)
        fun onSelectYear(position: Int)
        fun onHealthInfo1Changed(text: String)
        fun onHealthInfo2Changed(text: String)
        fun onTosClick()
        fun onCancelContactsPermissions()
        fun onSaveClick()
        fun onEctsSettingsClick()
        fun onNotificationsEnabledChanged(value: Boolean)
        fun onScreenOnEnabledChanged(value: Boolean)
        fun onNightModeEnabledChanged(value: Boolean)
    }
}
