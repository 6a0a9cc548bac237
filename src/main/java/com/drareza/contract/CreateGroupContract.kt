/*
 * Defines the contract for the group creation screen. The presenter receives the chosen group name
 * and picture events, and it can report an invalid name. Picture selection may come from the
 * gallery or the camera, with a camera permission request in between. The view shows progress
 * while a picture is handled and then shows it from a local File or a URL.
 */
package com.drareza.contract

import java.io.File

interface CreateGroupContract {

    interface IPresenter {

        fun init()

        /**
         * The group name arrives with the add-members action, so validation happens at that step,
         * with showNotValidGroupNameError as the failure outcome.
         */
        fun onAddMembersClick(groupName: String)

        fun onSelectPicture(file: File)

        fun onOpenCamera()

        fun onPictureClick()

        fun onOpenGalleryClick()

        fun onOpenCameraClick()
    }

    interface IView {

        fun hidePictureProgress()

        fun navBack()

        fun openCamera()

        fun openGallery()

        fun openMembersScreen()

        fun requestCameraPermissions()

        fun showNotValidGroupNameError()

        /**
         * The two overloads show a picture either from a local file or from a remote URL string.
         */
        fun showPicture(file: File)

        fun showPicture(url: String)

        fun showPictureProgress()

        fun showPictureSourceDialog()
    }
}
