/*
 * Collects a name and an optional picture for a new group, then stores the draft in
 * GroupInteractor.Cache.currentGroup before opening the members screen. init clears any earlier
 * draft. The chosen picture is held in filePicture until the name is confirmed.
 */
package com.drareza.presenter

import com.drareza.contract.CreateGroupContract
import com.drareza.model.entity.Group
import com.drareza.model.interactor.GroupInteractor
import java.io.File
import java.util.Date

class CreateGroupPresenter(val view: CreateGroupContract.IView) : CreateGroupContract.IPresenter {

    /**
     * This stays null until onSelectPicture runs, and a later selection replaces the earlier file.
     */
    private var filePicture: File? = null

    override fun init() {
        GroupInteractor.Cache.currentGroup = null
        view.hidePictureProgress()
    }

    override fun onAddMembersClick(groupName: String) {
        // Only an empty name is rejected, so a name made only of spaces passes.
        if (groupName.isEmpty()) {
            view.showNotValidGroupNameError()
            return
        }

        // localImage is null when no picture was chosen, and date is the current time.
        GroupInteractor.Cache.currentGroup = Group(name = groupName, date = Date(System.currentTimeMillis()), localImage = filePicture)
        view.openMembersScreen()
    }

    override fun onPictureClick() {
        view.showPictureSourceDialog()
    }

    override fun onOpenCamera() {
        view.openCamera()
    }

    override fun onOpenCameraClick() {
        // Only permissions are requested here. Opening the camera is the separate step
        // onOpenCamera.
        view.requestCameraPermissions()
    }

    override fun onOpenGalleryClick() {
        view.openGallery()
    }

    override fun onSelectPicture(file: File) {
        filePicture = file
        view.showPicture(file)
    }

}
