/*
 * Defines the contract for the list of groups. The presenter loads groups, filters by search text,
 * creates, opens, enables, disables and shares a group. The view shows the list or an empty state,
 * blocks the list while a change is in progress, and shows a share URL.
 */
package com.drareza.contract

import com.drareza.model.entity.Group

import java.util.ArrayList

interface GroupsContract {

    interface IPresenter {

        fun loadGroups()

        fun onSearchTextChanged(text: String)

        fun onCreateGroupClick()

        fun onGroupClick(group: Group)

        fun onEnableGroup(group: Group)

        fun onDisableGroup(group: Group)

        fun onShareGroup(group: Group)
    }

    interface IView {

        fun openCreateGroupScreen()

        fun filter(text: String)

        /**
         * Groups are passed as a mutable java.util.ArrayList.
         */
        fun showGroups(groups: ArrayList<Group>)

        fun showError(error: String)

        fun showNotReachableError()

        fun showShareDialog(url: String)

        fun navToGroup(group: Group)

        fun notifyGroupChanged()

        fun showEmpty()

        /**
         * Blocking and unblocking are a pair, so every block needs a matching unblock on both
         * success and failure paths.
         */
        fun blockGroupList()

        fun unblockGroupList()
    }
}
