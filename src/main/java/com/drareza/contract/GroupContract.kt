/*
 * Defines the contract for a single group's detail screen. The presenter loads the group by id,
 * edits its name and picture, manages members (remove, set admin, add), shares the group,
 * activates it and handles leaving. Leaving follows a quit dialog with confirm and cancel
 * callbacks. The view fills group data and a member list, updates or removes one member at a time,
 * and shows loading, lock and enabled or disabled states.
 */
package com.drareza.contract

import com.drareza.model.entity.Group
import com.drareza.model.entity.GroupMember

import java.io.File
import java.util.ArrayList

interface GroupContract {

    interface IPresenter {

        /**
         * The id is nullable, so loadGroup must handle being called without a group.
         */
        fun loadGroup(groupId: Int?)

        fun onEditClick()

        fun editName(name: String)

        fun onRemoveMemberClick(member: GroupMember)

        /**
         * The member whose admin role changes is passed back, and the view can then redraw it
         * through updateMember.
         */
        fun onMemberAdminClick(member: GroupMember)

        fun onBackClick()

        fun onPictureClick()

        fun onQuitClick()

        /**
         * Confirmation of leaving is expected only after showQuitDialog has been shown.
         */
        fun onConfirmExitGroupClick()

        fun onCancelExit()

        fun onShareClick()

        fun onAddMembersClick()

        fun onOpenCamera()

        fun onSelectPicture(file: File)

        fun onOpenCameraClick()

        fun onOpenGalleryClick()

        fun reloadGroup()

        fun onActivateClick()
    }

    interface IView {

        fun navBack()

        fun showPictureSourceDialog()

        fun openGallery()

        fun requestCameraPermissions()

        fun openCamera()

        fun showPicture(file: File)

        fun showPicture(url: String)

        fun showPictureProgress()

        fun hidePictureProgress()

        /**
         * fillGroup and fillGroupData both take the whole Group, so an implementation may refresh
         * the group's data without rebuilding everything.
         */
        fun fillGroup(group: Group)

        fun fillGroupData(group: Group)

        fun showEditNameDialog(name: String)

        fun removeMember(member: GroupMember)

        fun navToEditMembers()

        /**
         * Members are passed as a mutable java.util.ArrayList rather than any List.
         */
        fun fillMembers(members: ArrayList<GroupMember>)

        fun showAddMembersButton()

        fun hideAddMembersButton()

        fun lockView()

        fun unlockView()

        fun showQuitDialog()

        fun updateMember(member: GroupMember)

        fun showShareDialog(url: String)

        fun showError(error: String)

        fun showParseError()

        fun showNotReachableError()

        fun showEnabledGroupLabel()

        fun showDisabledGroupLabel()

        fun showGroupLoading()

        fun hideGroupLoading()
    }
}
