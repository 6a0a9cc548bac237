/*
 * Defines the contract for picking group members from phone contacts. The presenter drives the
 * contacts permission flow: request, then grant or deny, then the read contacts are returned. It
 * filters by search text and receives the chosen contacts on continue. The view can warn that no
 * members were chosen, show the resulting Group and go back with or without a reload.
 */
package com.drareza.contract

import com.drareza.model.entity.Group
import com.drareza.model.entity.PhoneContact

interface GroupMembersContract {

    interface IPresenter {

        fun init()

        fun onSearchTextChanged(text: String)

        fun onContactsPermissionGranted()

        fun onContactsPermissionDenied()

        /**
         * Contacts read by the view come back here as PhoneContact values once permission is
         * granted.
         */
        fun onContactsRead(contacts: List<PhoneContact>)

        /**
         * The chosen contacts arrive as a list. showMembersEmptyWarning covers the case where that
         * list is empty.
         */
        fun onContinueClick(members: List<PhoneContact>)

        fun onBackClick()
    }

    interface IView {

        fun navBack()

        /**
         * navBackReload differs from navBack in that the previous screen is expected to reload its
         * data.
         */
        fun navBackReload()

        fun showContacts(contacts: List<PhoneContact>)

        fun filter(text: String)

        fun requestContactPermission()

        fun readContacts()

        fun showMembersEmptyWarning()

        fun showGroup(group: Group)

        fun showNotReachableError()

        fun showError(message: String)

        fun hideProgress()

        fun showProgress()
    }
}
