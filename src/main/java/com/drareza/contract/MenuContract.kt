/*
 * Pairs the menu screen's view with its presenter. IView holds the profile display, navigation and
 * picture-capture commands, and IPresenter receives menu clicks and profile changes. Nothing here
 * is implemented or stored.
 */
package com.drareza.contract

import java.io.File

interface MenuContract {

    interface IView {
        fun showError(message: String)
        fun showNotReachableError()
        fun navToPremium()
        fun navToOfflineMaps()
        /**
         * Overloaded with showPicture(url: String). Kotlin chooses by argument type: File here,
         * String in the other version.
         */
        fun showPicture(file: File)
        fun showSettingsForm()
        fun showName(name: String)
        fun showPhone(phone: String)
        fun showBike(bike: String)
        fun showPictureProgress()
        fun showChestForm()
        fun navToWaylet()
        fun openCommunityRoutes()
        fun openShop()
        fun openFaqs()
        fun openFeedback()
        fun openNews()
        fun openSosQr()
        fun requestCameraPermissions()
        fun openCamera()

        fun showPictureSourceDialog()

        fun openGallery()

        fun hidePremiumBadge()

        fun showPremiumBadge()
        fun openAssurance()
        fun hideInsuranceButton()
        fun openGenerator()
        fun showPicture(url: String)
        fun openWebview(url: String)
    }

    interface IPresenter {
        fun init()
        fun onProfileChanged()
        fun onPremiumClick()
        fun onWayletClick()
        fun onCommunityRoutesClick()
        fun onShopClick()
        fun onFaqsClick()
        fun onFeedbackClick()
        fun onNewsClick()
        fun onQrClick()
        fun reloadPremiumBadge()
        fun onChangePictureClick()
        fun onOpenGalleryClick()
        fun onOpenCameraClick()
        /**
         * Receives the chosen image as a File, the same type the view's showPicture(file) accepts.
         */
        fun onSelectPicture(file: File)
        fun onSettingsClick()
        fun onChestClick()
        fun onOpenCamera()
        fun onAssuranceClick()
        fun onGeneratorClick()
        fun onOfflineMapsClick()
    }
}
