/*
 * Backs the group detail screen. Group actions read the target from
 * GroupInteractor.Cache.currentGroup and skip the interactor call when it is null. Clicks become
 * GroupInteractor calls, with this presenter as the listener for load, share, picture, removal,
 * exit and rename results. Separate anonymous listeners handle admin changes and enabling or
 * disabling the group. Success callbacks log an analytics event with the group id before updating
 * the view, while failures end in the shared onError, onNotReachable and onParseError. Toggling
 * the group locks the view until the answer arrives and re-checks the push subscription against
 * the returned group.
 */
package com.drareza.presenter

import com.drareza.contract.GroupContract
import com.drareza.model.entity.Group
import com.drareza.model.entity.GroupMember
import com.drareza.model.interactor.GroupInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.MixPanelAnalyticsService
import timber.log.Timber
import java.io.File

class GroupPresenter(val view: GroupContract.IView,
                     private val groupInteractor: GroupInteractor,
                     private val pushInteractor: PushInteractor
): GroupContract.IPresenter, GroupInteractor.LoadGroupListener,
    GroupInteractor.RemoveAdminListener, GroupInteractor.AddAdminListener,
    GroupInteractor.RemoveMemberListener, GroupInteractor.ShareGroupListener,
    GroupInteractor.ChangePictureGroupListener, GroupInteractor.ExitGroupListener,
    GroupInteractor.GroupNameListener
    {

    private var filePicture: File? = null

    // enableGroup and disableGroup share this listener. Every outcome unlocks the view and hides
    // the loading indicator started in onActivateClick, then passes failures to the shared
    // handlers.
    private val toggleGroupListener = object : GroupInteractor.ToggleGroupListener{
        override fun onError(error: String) {
            view.unlockView()
            view.hideGroupLoading()
            this@GroupPresenter.onError(error)
        }

        override fun onNotReachable() {
            view.unlockView()
            view.hideGroupLoading()
            this@GroupPresenter.onNotReachable()
        }

        override fun onParseError() {
            view.unlockView()
            view.hideGroupLoading()
            this@GroupPresenter.onParseError()
        }

        // A null group gets the disabled label, and the same null is passed to the push check, so
        // the subscription follows the toggle result.
        override fun onSuccess(group: Group?) {
            view.unlockView()

            pushInteractor.checkCurrentGroupSubscription(group)
            view.hideGroupLoading()
            if (group == null) {
                view.showDisabledGroupLabel()
            } else {
                view.showEnabledGroupLabel()
            }

        }

    }

    override fun loadGroup(groupId: Int?) {
        // A null id is logged and ignored. Otherwise the add-members button stays hidden until
        // onSuccess shows it for the loaded group.
        if (groupId == null) {
            Timber.e("[GroupPresenter::loadGroup]: Group ID = ${groupId} not valid")
            return
        }

        view.hideAddMembersButton()
        groupInteractor.loadGroup(groupId, this)
    }

    override fun reloadGroup() {
        // Reloads by the cached group's id, so it does nothing unless a current group is cached.
        if (GroupInteractor.Cache.currentGroup == null) return
        loadGroup(GroupInteractor.Cache.currentGroup!!.id)
    }

    override fun onBackClick() {
        view.navBack()
    }

    override fun onAddMembersClick() {
        view.navToEditMembers()
    }

    override fun onQuitClick() {
        view.showQuitDialog()
    }

    override fun onShareClick() {
        val group = GroupInteractor.Cache.currentGroup ?: return
        groupInteractor.shareGroup(group, this)
    }

    override fun onPictureClick() {
        view.showPictureSourceDialog()
    }

    override fun onOpenCamera() {
        view.openCamera()
    }

    // Opening the camera takes two steps: this click only requests permissions, and onOpenCamera
    // is what opens the camera.
    override fun onOpenCameraClick() {
        view.requestCameraPermissions()
    }

    override fun onOpenGalleryClick() {
        view.openGallery()
    }

    override fun onSelectPicture(file: File) {
        // The picture is shown on screen even when no group is cached to upload it to. Its success
        // callback only logs analytics, so the view is not touched again.
        filePicture = file
        val group = GroupInteractor.Cache.currentGroup
        if (group != null) {
            groupInteractor.changePictureGroup(group, file, this)
        }

        view.showPicture(file)
    }

    override fun onMemberAdminClick(member: GroupMember) {
        if (GroupInteractor.Cache.currentGroup == null) return
        // The member's current admin flag picks the action: an admin is demoted and any other
        // member is promoted. On error or unreachable, both listeners redraw the row from the
        // original member object before the shared handler runs. Parse errors skip that redraw.
        if (member.isAdmin) {
            groupInteractor.removeAdmin(GroupInteractor.Cache.currentGroup!!, member,
                object: GroupInteractor.RemoveAdminListener {
                    override fun onError(error: String) {
                        view.updateMember(member)
                        this@GroupPresenter.onError(error)
                    }

                    override fun onNotReachable() {
                        view.updateMember(member)
                        this@GroupPresenter.onNotReachable()
                    }

                    // This member is the one the interactor returns, which shadows the clicked
                    // one. The shared handler logs analytics and updates the row with it again.
                    override fun onRemoveAdminSuccess(member: GroupMember) {
                        view.updateMember(member)
                        this@GroupPresenter.onRemoveAdminSuccess(member)
                    }

                    override fun onParseError() {
                        this@GroupPresenter.onParseError()
                    }

                })
        } else {
            groupInteractor.addAdmin(GroupInteractor.Cache.currentGroup!!, member,
                object: GroupInteractor.AddAdminListener {
                    override fun onAddAdminSuccess(member: GroupMember) {
                        view.updateMember(member)
                        this@GroupPresenter.onAddAdminSuccess(member)
                    }

                    override fun onError(error: String) {
                        view.updateMember(member)
                        this@GroupPresenter.onError(error)
                    }

                    override fun onNotReachable() {
                        view.updateMember(member)
                        this@GroupPresenter.onNotReachable()
                    }

                    override fun onParseError() {
                        this@GroupPresenter.onParseError()
                    }

                })
        }
    }

    override fun onRemoveMemberClick(member: GroupMember) {
        if (GroupInteractor.Cache.currentGroup == null) return

        groupInteractor.removeMember(GroupInteractor.Cache.currentGroup!!, member, this)
    }

    override fun onConfirmExitGroupClick() {
        // Called after the quit dialog is confirmed. onExitSuccess then logs analytics, re-checks
        // push and navigates back.
        val group = GroupInteractor.Cache.currentGroup ?: return
        groupInteractor.exitGroup(group, this)
    }

    // The shared failure handler for both this class and its anonymous listeners. Those listeners
    // call it after their own view cleanup.
    override fun onError(error: String) {
        view.showError(error)
    }

    override fun onNotReachable() {
        view.showNotReachableError()
    }

    // The enabled or disabled label follows group.isActive, and the add-members button hidden in
    // loadGroup comes back here.
    override fun onSuccess(group: Group) {
        Timber.i("[GroupPresenter::onSuccess]")
        view.fillGroup(group)
        view.showAddMembersButton()

        if (group.isActive) {
            view.showEnabledGroupLabel()
        } else {
            view.showDisabledGroupLabel()
        }
    }

    override fun onAddAdminSuccess(member: GroupMember) {
        Timber.i("[GroupPresenter::onAddAdminSuccess]")
        val group= GroupInteractor.Cache.currentGroup
        if (group != null) {
            MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType.ACTION_GROUP_MAKE_ADMIN.value,
                hashMapOf("id" to group.id.toString()))
        }
        // The row is updated even when no group is cached; only the analytics event is skipped.
        view.updateMember(member)
    }

    override fun onRemoveAdminSuccess(member: GroupMember) {
        Timber.i("[GroupPresenter::onRemoveAdminSuccess]")
        val group= GroupInteractor.Cache.currentGroup
        if (group != null) {
            MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType.ACTION_GROUP_REMOVE_ADMIN.value,
                hashMapOf("id" to group.id.toString()))
        }
        view.updateMember(member)
    }

    override fun onRemoveSuccess(member: GroupMember) {
        Timber.i("[GroupPresenter::onRemoveSuccess]")
        val group= GroupInteractor.Cache.currentGroup
        if (group != null) {
            MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType.ACTION_GROUP_KICK_MEMBER.value,
                hashMapOf("id" to group.id.toString()))
        }
        view.removeMember(member)
        // This line needs a cached current group, although the analytics step above allows a null
        // one.
        view.fillGroupData(GroupInteractor.Cache.currentGroup!!)
    }

    override fun onShareSuccess(url: String) {
        val group = GroupInteractor.Cache.currentGroup
        if (group != null) {
            MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType.ACTION_SHARE_GROUP.value,
                hashMapOf("id" to group.id.toString()))
            // The share dialog opens only when a group is cached; otherwise the returned url is
            // not shown.
            view.showShareDialog(url)
        }

    }

    override fun onChangePictureSuccess() {
        val group = GroupInteractor.Cache.currentGroup
        if (group != null) {
            MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType.ACTION_GROUP_CHANGE_PHOTO.value,
                hashMapOf("id" to group.id.toString()))
        }
    }

    override fun onCancelExit() {

    }

    override fun onExitSuccess() {
        val group = GroupInteractor.Cache.currentGroup
        if (group != null) {
            MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType.ACTION_GROUP_EXIT.value,
                hashMapOf("id" to group.id.toString()))
        }
        // The push topic follows the group left active: none after leaving the active group.
        pushInteractor.checkCurrentGroupSubscription(UserInteractor.Cache.user?.group)
        view.navBack()
    }

    override fun onEditClick() {
        val group = GroupInteractor.Cache.currentGroup
        if (group != null) {
            view.showEditNameDialog(group.name)
        }

    }

    override fun editName(name: String) {
        val group = GroupInteractor.Cache.currentGroup
        if (group != null) {
            // Only the id and the new name are sent. The cached object is renamed later, in
            // onChangeNameSuccess.
            groupInteractor.editName(group.id, name, this)
        }

    }

    override fun onChangeNameSuccess(name: String) {
        val group = GroupInteractor.Cache.currentGroup
        if (group != null) {
            MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType.ACTION_GROUP_RENAME.value,
                hashMapOf("id" to group.id.toString()))
            // group is the object the cache holds, so renaming it here also changes the cached
            // group, and fillGroupData redraws it without a reload.
            group.name = name
            view.fillGroupData(group)
        }
    }

    override fun onParseError() {
        view.showParseError()
    }

    override fun onActivateClick() {
        val group = GroupInteractor.Cache.currentGroup ?: return

        // The view stays locked and the loading indicator shows until toggleGroupListener gets an
        // answer.
        view.lockView()
        view.showGroupLoading()
        // group.isActive picks the direction. An active group is disabled, with no group argument,
        // and an inactive one is enabled with this group.
        if (group.isActive) groupInteractor.disableGroup(toggleGroupListener)
        else groupInteractor.enableGroup(group, toggleGroupListener)
    }


}
