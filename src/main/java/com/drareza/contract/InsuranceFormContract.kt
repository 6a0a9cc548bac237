/*
 * Defines the contract for an insurance data form. The presenter takes typed fields: address,
 * city, province, country, postal code, an ID number, a gender position and a birth date given as
 * year, month and day. It also handles photo add, replace and remove through ImageArchive items,
 * with camera or gallery as the source. The view fills saved data, shows photos and progress,
 * flags missing mandatory fields, enables or disables continue, and closes on success.
 */
package com.drareza.contract

import com.drareza.model.entity.ImageArchive

import java.io.File
import java.util.ArrayList

interface InsuranceFormContract {

    interface IPresenter {

        fun init()

        fun onBackClick()

        fun onAddressChanged(address: String)

        fun onCityChanged(city: String)

        fun onProvinceChanged(province: String)

        fun onCountryChanged(country: String)

        fun onSelectPicture(file: File)

        fun onOpenCamera()

        fun onPostalCodeChanged(postalCode: String)

        /**
         * The archive has no photo when adding a new photo rather than replacing one.
         */
        fun onPhotoClick(imageArchive: ImageArchive)

        fun onRemovePhoto(imageArchive: ImageArchive)

        /**
         * Continue carries an Int premium and a Boolean qr along with the action.
         */
        fun onContinueClick(premium: Int, qr: Boolean)

        /**
         * The birth date arrives as three Ints, while the view's showDob takes an already
         * formatted String.
         */
        fun onDateOfBirthChanged(year: Int, month: Int, dayOfMonth: Int)

        fun onDniChanged(dni: String)

        fun onOpenGalleryClick()

        fun onOpenCameraClick()

        /**
         * Gender is picked by position, matching the nullable Int gender passed to fillData.
         */
        fun onSelectGender(position: Int)
    }

    interface IView {

        fun navBack()

        /**
         * Every field is nullable, so fillData must cope with a form that has no saved values.
         */
        fun fillData(dni: String?, dob: String?, gender: Int?, province: String?, city: String?,
                     postalCode: String?, address: String?)

        fun showDob(date: String)

        fun fillPhotos(photos: ArrayList<ImageArchive>)

        fun requestCameraPermissions()

        fun openCamera()

        fun openGallery()

        /**
         * The question carries the same ImageArchive that onRemovePhoto later receives.
         */
        fun showRemovePhotoQuestion(imageArchive: ImageArchive)

        fun showError(message: String)

        fun showNotReachableError()

        fun showParseError()

        /**
         * The ImageArchive is passed through, so the chosen source can be tied back to the photo
         * slot it was opened for.
         */
        fun showPhotoSource(imageArchive: ImageArchive)

        fun showProgress()

        fun hideProgress()

        fun success()

        fun closeDialog()

        fun showMandatoryFieldsError()

        fun enableContinueButton()

        fun disableContinueButton()

        fun showWarning(message: String)
    }
}
