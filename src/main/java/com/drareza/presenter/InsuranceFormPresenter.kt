/*
 * Edits a copy of the cached user for the insurance form: init copies UserInteractor.Cache.user,
 * converts its stored values to the form's formats and fills the view, and each change callback
 * writes back into that copy. Nothing is saved until onContinueClick, which checks the copy
 * against the chosen premium tier and then passes it to userInteractor.saveProfile. Photos work
 * differently: picking or removing one calls the interactor at once, and the returned list
 * replaces the copy's imageArchives and redraws the photo grid. The change handlers use safe
 * calls, so they do nothing when init found no user.
 */
package com.drareza.presenter

import com.drareza.contract.InsuranceFormContract
import com.drareza.model.entity.ImageArchive
import com.drareza.model.entity.User
import com.drareza.model.interactor.UserInteractor
import com.drareza.util.Dater
import com.drareza.view.fragment.PremiumPage
import timber.log.Timber
import java.io.File

class InsuranceFormPresenter(private val view : InsuranceFormContract.IView, private val userInteractor : UserInteractor) :
    InsuranceFormContract.IPresenter {

    private var filePicture : File? = null
    private var user : User? = null

    private var selectedGender : Int = 0

    override fun init() {
        // The form edits a copy, so leaving with navBack leaves the cached user's own fields
        // unchanged.
        this.user = UserInteractor.Cache.user?.copy()

        if(this.user == null) {
            Timber.e("[InsuranceFormPresenter::init]: User was not found!")
            view.navBack()
        } else {

            // Stored as yyyy-MM-dd, shown as dd-MM-yyyy: a stored "1990-04-12" reaches the view as
            // "12-04-1990"; a missing date stays null.
            val dob = when (this.user!!.dateOfBirth != null) {
                true -> Dater.format(Dater.createFrom(user!!.dateOfBirth!!, "yyyy-MM-dd"), "dd-MM-yyyy")
                false -> null
            }

            // sexGender is stored 1-based and the picker is 0-based: a stored "2" selects position
            // 1, while a null or "0" selects position 0; onSelectGender adds the 1 back.
            val gender = when (this.user!!.sexGender != null && this.user!!.sexGender!!.toInt() != 0) {
                true -> (user!!.sexGender!!.toInt()) - 1
                false -> 0
            }

            // The country is set on every init, replacing any stored value, and it is not among
            // the fields sent to fillData.
            user!!.country = "España"

            view.fillData(
                user!!.nif,
                dob,
                gender,
                user!!.province,
                user!!.city,
                user!!.postalCode,
                user!!.address
            )

            fillImageArchives(user!!.imageArchives)
        }
    }

    /**
     * The view gets a copy with a trailing empty slot for adding a new photo; the user's own list
     * keeps only the uploaded photos, which isReadyForInsurance counts.
     */
    private fun fillImageArchives(imageArchives: ArrayList<ImageArchive>) {
        view.fillPhotos(ArrayList(imageArchives).apply { add(ImageArchive(null)) })
    }

    override fun onBackClick() {
        view.navBack()
    }

    /**
     * The gold tier requires isReadyForInsurance and the silver tier isReadyForQr; any other
     * premium value shows the mandatory-fields error, and nothing is saved in any of these error
     * cases.
     */
    override fun onContinueClick(premium : Int, qr: Boolean) {
        if(user != null) {
            when(premium) {
                PremiumPage.PREMIUM_GOLD -> {
                    if (!user!!.isReadyForInsurance()) {
                        view.showMandatoryFieldsError()
                        return
                    }
                }
                PremiumPage.PREMIUM_SILVER -> {
                    if (!user!!.isReadyForQr()) {
                        view.showMandatoryFieldsError()
                        return
                    }
                }
                else -> {
                    view.showMandatoryFieldsError()
                    return
                }
            }

            userInteractor.saveProfile(user!!, object : UserInteractor.OnSaveProfileListener {
                override fun onNotReachable() {
                    view.showNotReachableError()
                }

                override fun onSaveProfileError(message: String) {
                    view.showError(message)
                }

                // Only success is reported; the returned user is not written back to the
                // presenter's copy or the cache here.
                override fun onSaveProfileSuccess(user: User) {
                    view.success()
                }

            })
        }
    }

    override fun onSelectGender(position : Int) {
        user?.sexGender = (position+1).toString()
    }

    /**
     * Like init, the date is stored as yyyy-MM-dd and shown as dd-MM-yyyy.
     */
    override fun onDateOfBirthChanged(year: Int, month: Int, dayOfMonth: Int) {
        val dob = createDate(year, month, dayOfMonth)
        user?.dateOfBirth = Dater.format(dob, "yyyy-MM-dd")
        view.showDob(Dater.format(dob, "dd-MM-yyyy"))
    }

    private fun createDate(year: Int, month: Int, dayOfMonth: Int) = Dater.createFrom(year, month, dayOfMonth)

    override fun onAddressChanged(address : String) {
        user?.address = address
    }

    override fun onCityChanged(city : String) {
        user?.city = city
    }

    override fun onDniChanged(dni : String) {
        user?.nif = dni
    }

    override fun onPostalCodeChanged(postalCode : String) {
        // An empty postal code is ignored, so clearing the field keeps the last non-empty value on
        // the user.
        if (postalCode.isNotEmpty()) {
            user?.postalCode = postalCode
        }
    }

    override fun onProvinceChanged(province : String) {
        user?.province = province
    }

    override fun onCountryChanged(country : String) {
        user?.country = country
    }

    override fun onPhotoClick(imageArchive : ImageArchive) {
        // An entry without a photo, such as the trailing slot added by fillImageArchives, offers a
        // photo source; an entry with a photo asks whether to remove it.
        when(imageArchive.photo == null) {
            true -> view.showPhotoSource(imageArchive)
            false -> view.showRemovePhotoQuestion(imageArchive)
        }
    }

    /**
     * The camera is opened only after the view's permission request; onOpenCamera is the step that
     * actually opens it.
     */
    override fun onOpenCameraClick() {
        view.requestCameraPermissions()
    }

    override fun onOpenGalleryClick() {
        view.openGallery()
    }

    override fun onOpenCamera() {
        view.openCamera()
    }

    /**
     * The photo is uploaded at once with progress shown; every outcome hides the progress, and
     * success replaces the user's photo list with the returned one.
     */
    override fun onSelectPicture(file: File) {
        filePicture = file
        view.showProgress()
        userInteractor.saveImageArchive(filePicture!!, object : UserInteractor.ImageArchiveListener {
            override fun onImageArchiveSuccess(imageArchive: ArrayList<ImageArchive>) {
                view.hideProgress()
                user?.imageArchives = imageArchive
                fillImageArchives(imageArchive)
            }

            override fun onError(message: String) {
                view.hideProgress()
                view.showError(message)
            }

            override fun onNotReachable() {
                view.hideProgress()
                view.showNotReachableError()
            }

        })
    }

    /**
     * Deletes at once and, as with uploads, takes the returned list as the user's new photo list.
     */
    override fun onRemovePhoto(imageArchive: ImageArchive) {
        view.showProgress()
        userInteractor.deleteImageArchive(imageArchive, object : UserInteractor.ImageArchiveListener {
            override fun onImageArchiveSuccess(imageArchive: ArrayList<ImageArchive>) {
                view.hideProgress()
                user?.imageArchives = imageArchive
                fillImageArchives(imageArchive)
            }

            override fun onError(message: String) {
                view.hideProgress()
                view.showError(message)
            }

            override fun onNotReachable() {
                view.hideProgress()
                view.showNotReachableError()
            }

        })
    }

}
