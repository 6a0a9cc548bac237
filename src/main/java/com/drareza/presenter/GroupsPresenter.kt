/*
 * Presents the user's groups by forwarding view actions to the group interactor and taking its
 * callbacks through the listener interfaces it implements itself, passing this to each call.
 * Enabling or disabling a group blocks the list and sets listBlocked, and the toggle's success,
 * error or not-reachable callback unblocks it again. On toggle success the list is redrawn from
 * GroupInteractor.Cache.groups instead of being reloaded, then the optional push interactor checks
 * the subscription for the returned group. Create, enable, disable and share taps are tracked in
 * analytics before the action runs.
 */
package com.drareza.presenter

import com.drareza.contract.GroupsContract
import com.drareza.model.entity.Group
import com.drareza.model.interactor.GroupInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.service.MixPanelAnalyticsService.AnalyticsEventType
import timber.log.Timber

class GroupsPresenter (val view : GroupsContract.IView, private val interactor : GroupInteractor, private val pushInteractor : PushInteractor?) : GroupsContract.IPresenter, GroupInteractor.OnLoadGroupsListener,
    GroupInteractor.ToggleGroupListener, GroupInteractor.ShareGroupListener {

    override fun onCreateGroupClick() {
        MixPanelAnalyticsService.track(AnalyticsEventType.ACTION_NEW_GROUP_TAPPED.value)
        view.openCreateGroupScreen()
    }

    override fun loadGroups() {
        interactor.loadGroups(this)
    }

    override fun onEmpty() {
        view.showEmpty()
    }

    /**
     * True while an enable or disable blocks the list; its failure must unblock the list, while a
     * failed load may come before any list exists.
     */
    private var listBlocked = false

    override fun onError(error: String) {
        if (listBlocked) unblockGroupList()
        view.showError(error)
    }

    override fun onNotReachable() {
        if (listBlocked) unblockGroupList()
        view.showNotReachableError()
    }

    private fun unblockGroupList() {
        listBlocked = false
        view.unblockGroupList()
    }

    /**
     * Groups from a load; an empty list shows the empty state, otherwise the view gets a fresh
     * ArrayList, so adding to or removing from it does not change the list passed in.
     */
    override fun onSuccess(groups: List<Group>) {
        when (groups.isEmpty()) {
            true -> { view.showEmpty() }
            false -> {
                val list = ArrayList<Group>()
                list.addAll(groups)

                view.showGroups(list)
            }
        }
    }

    override fun onSearchTextChanged(text: String) {
        view.filter(text)
    }

    override fun onEnableGroup(group: Group) {
        MixPanelAnalyticsService.track(AnalyticsEventType.ACTION_ENABLE_GROUP.value, hashMapOf(Pair("id", group.id.toString())))
        // The list stays blocked until the toggle answers, successfully or not.
        view.blockGroupList()
        listBlocked = true
        interactor.enableGroup(group, this)
    }

    override fun onShareGroup(group: Group) {
        MixPanelAnalyticsService.track(AnalyticsEventType.ACTION_SHARE_GROUP.value, hashMapOf(Pair("id", group.id.toString())))
        interactor.shareGroup(group, this)
    }

    /**
     * Unlike onEnableGroup, no group is passed to disableGroup, only the listener.
     */
    override fun onDisableGroup(group: Group) {
        MixPanelAnalyticsService.track(AnalyticsEventType.ACTION_DISABLE_GROUP.value, hashMapOf(Pair("id", group.id.toString())))
        view.blockGroupList()
        listBlocked = true
        interactor.disableGroup(this)
    }

    override fun onGroupClick(group: Group) {
        view.navToGroup(group)
    }

    /**
     * Toggle success: the list is unblocked first, then redrawn through the list overload of
     * onSuccess from the cache, so an empty cache shows the empty state; the subscription check is
     * skipped when no push interactor was given.
     */
    override fun onSuccess(group : Group?) {
        Timber.i("[GroupsPresenter::onSuccess]: ${GroupInteractor.Cache.groups}")
        unblockGroupList()
        onSuccess(GroupInteractor.Cache.groups)
        pushInteractor?.checkCurrentGroupSubscription(group)
        view.notifyGroupChanged()
    }

    override fun onShareSuccess(url: String) {
        view.showShareDialog(url)
    }

    /**
     * A response that could not be parsed is shown to the user as the not-reachable error.
     */
    override fun onParseError() {
        view.showNotReachableError()
    }
}
