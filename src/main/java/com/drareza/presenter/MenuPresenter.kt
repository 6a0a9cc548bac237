/*
 * Backs the menu screen: it fills the profile header from the cached user, forwards menu clicks to
 * view navigation, tracking analytics for some of them, and saves a newly chosen profile picture.
 * filePicture keeps the chosen file from onSelectPicture until the save callback, so success shows
 * that local file. Picture selection runs from the source dialog to the camera permission request
 * or the gallery, and the chosen file arrives through onSelectPicture.
 */
package com.drareza.presenter

import com.drareza.contract.MenuContract
import com.drareza.model.entity.User
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.MixPanelAnalyticsService

import java.io.File

/**
 * This presenter is the listener passed to saveProfile, so save results come back through the
 * callbacks below.
 */
class MenuPresenter(val view: MenuContract.IView, private val userInteractor: UserInteractor) : MenuContract.IPresenter, UserInteractor.OnSaveProfileListener {
    private var filePicture: File? = null

    override fun onNotReachable() {
        view.showNotReachableError()
    }

    override fun onSaveProfileError(message: String) {
        view.showError(message)
    }

    /**
     * The returned user is not used; the view shows the locally chosen file, and nothing is shown
     * if no file was selected.
     */
    override fun onSaveProfileSuccess(user: User) {
        if (filePicture != null) {
            view.showPicture(filePicture!!)
        }
    }

    /**
     * The picture progress is shown before the user check, so with no cached user it stays
     * visible. The insurance button is hidden whenever a user exists.
     */
    override fun init() {
        view.showPictureProgress()
        if (UserInteractor.Cache.getUser() != null) {
            val user = UserInteractor.Cache.getUser()!!
            view.showPicture(user.photo)
            view.showName(user.name)
            view.showBike(user.getMotorbike())
            view.showPhone(user.getPhoneWithPrefix())

            view.hideInsuranceButton()
        }
    }

    /**
     * Refreshes only the name, bike and phone, and leaves the picture and insurance button as they
     * are.
     */
    override fun onProfileChanged() {
        if (UserInteractor.Cache.getUser() != null) {
            val user = UserInteractor.Cache.getUser()!!
            view.showName(user.name)
            view.showBike(user.getMotorbike())
            view.showPhone(user.getPhoneWithPrefix())

        }
    }


    override fun onSettingsClick() {
        view.showSettingsForm()
    }

    override fun onChangePictureClick() {
        view.showPictureSourceDialog()
    }

    /**
     * The file is kept even when no user is cached. Otherwise it is set on the cached user object
     * itself, and that whole user is saved.
     */
    override fun onSelectPicture(file: File) {
        filePicture = file
        if (UserInteractor.Cache.getUser() != null) {
            view.showPictureProgress()

            val user = UserInteractor.Cache.getUser()!!
            user.picture = filePicture
            userInteractor.saveProfile(UserInteractor.Cache.getUser()!!, this)
        }
    }

    override fun onOpenCameraClick() {
        view.requestCameraPermissions()
    }

    override fun onOpenCamera() {
        view.openCamera()
    }

    override fun onOpenGalleryClick() {
        view.openGallery()
    }

    override fun onChestClick() {
        view.showChestForm()
    }

    override fun onAssuranceClick() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_ASSURANCE_COMPARATOR.value)
        view.openAssurance()
    }

    override fun onFaqsClick() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_FAQS.value)
        view.openFaqs()
    }

    override fun onFeedbackClick() {
        view.openFeedback()
    }

    override fun onNewsClick() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_ESCAPE.value)
        view.openNews()
    }

    override fun onGeneratorClick() {
        view.openGenerator()
    }

    override fun onOfflineMapsClick() {
        view.navToOfflineMaps()
    }

    override fun onPremiumClick() {
        view.navToPremium()
    }

    /**
     * With no cached user the badge is left in its current state.
     */
    override fun reloadPremiumBadge() {
        val user = UserInteractor.Cache.getUser()
        if(user != null) {
            if(user.isPremium()) view.showPremiumBadge() else view.hidePremiumBadge()
        }
    }

    override fun onQrClick() {
        view.openSosQr()
    }

    override fun onWayletClick() {
        view.navToWaylet()
    }

    override fun onCommunityRoutesClick() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_COMMUNITY_ROUTES.value)
        view.openCommunityRoutes()
    }

    override fun onShopClick() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_SHOP.value)
        view.openShop()
    }
}
