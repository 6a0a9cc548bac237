/*
 * Runs the screen for picking phone contacts for a group: the cached current group, or a new one
 * whose id is 0. init asks for contact permission, and a grant shows progress and reads the
 * contacts. The read callback shows local contacts at once, then requests remote ones, and marks
 * existing members as selected when they arrive. Continue sends only newly ticked contacts, either
 * to addMembers for an existing group or to createGroup for a new one. Both success paths go back
 * with a reload.
 */
package com.drareza.presenter

import com.drareza.contract.GroupMembersContract
import com.drareza.model.entity.Group
import com.drareza.model.entity.PhoneContact
import com.drareza.model.interactor.ContactInteractor
import com.drareza.model.interactor.GroupInteractor
import com.drareza.service.MixPanelAnalyticsService

class GroupMembersPresenter(val view: GroupMembersContract.IView, private val contactInteractor: ContactInteractor, private val groupInteractor: GroupInteractor): GroupMembersContract.IPresenter,
    ContactInteractor.ContactListener, GroupInteractor.AddMemberListener, GroupInteractor.CreateGroupListener {

    /**
     * Set from GroupInteractor.Cache in init. While it is null, continue does nothing and remote
     * results mark no members.
     */
    var group: Group? = null

    override fun init() {
        view.requestContactPermission()
        group = GroupInteractor.Cache.currentGroup

        if (group != null) {
            view.showGroup(group!!)
        }
    }

    override fun onBackClick() {
        view.navBack()
    }

    override fun onContinueClick(members: List<PhoneContact>) {
        if (group != null) {
            // Keeps contacts the user ticked that are not already members. For example, ticked Ana
            // (a member) and ticked Bea (not a member) yield just Bea.
            val selectedContacts = ArrayList<PhoneContact>()
            for (c in members) {
                if (c.isSelected && !c.inGroup) selectedContacts.add(c)
            }

            // A nonzero id means the group exists, so the call goes ahead even with an empty
            // selection. Id 0 needs at least one contact before the group is created.
            if (group!!.id != 0) {
                groupInteractor.addMembers(group!!, selectedContacts, this)
            } else {
                if (selectedContacts.isEmpty()) {
                    view.showMembersEmptyWarning()
                } else {
                    groupInteractor.createGroup(group!!.name, group!!.localImage, selectedContacts, this)
                }
            }

        }
    }

    override fun onSearchTextChanged(text: String) {
        view.filter(text)
    }

    override fun onContactsRead(contacts: List<PhoneContact>) {
        // The remote request gets its own copies of the contacts, separate from the list handed to
        // getContacts.
        val copy = ArrayList<PhoneContact>()
        for (contact in contacts) {
            copy.add(contact.copy())
        }

        //Show local contacts, then request the remote ones
        val contactsList = contactInteractor.getContacts(contacts)
        view.showContacts(sortContacts(contactsList))
        contactInteractor.getRemoteContacts(copy, contactsList, this)
    }

    private fun sortContacts(contactsList: List<PhoneContact>): List<PhoneContact> {
        // Contacts with hasDrareza come first (true before false), and ties are ordered by name,
        // e.g. users Ana, Luis before non-users Bea, Carl.
        val comparator = Comparator<PhoneContact> { o1, o2 -> (o2.hasDrareza).compareTo(o1.hasDrareza) }
        val contactsSorted = contactsList.sortedWith(Comparator { o1, o2 ->
            comparator.compare(o1,o2).let {
                if (it == 0) compareValues(o1.name, o2.name)
                else it
            }
        })
        return contactsSorted
    }

    override fun onSuccess(contacts: List<PhoneContact>) {
        // Sorting uses the same rule as the local list, so the order does not jump when remote
        // results replace it.
        val contactsListSorted: List<PhoneContact> = sortContacts(contacts)

        if (group != null) {
            for (item in contactsListSorted) {
                // Members are matched by id and flagged both inGroup and selected. onContinueClick
                // later leaves them out because of inGroup.
                val inGroup = group!!.members.any { it.id == item.id }
                if (inGroup) {
                    item.inGroup = true
                    item.isSelected = true
                }
            }
        }

        view.showContacts(contactsListSorted)
        view.hideProgress()
    }

    override fun onContactsPermissionGranted() {
        view.showProgress()
        view.readContacts()
    }

    override fun onContactsPermissionDenied() {

    }

    override fun onError(message: String) {
        view.showError(message)
        view.hideProgress()
    }

    override fun onNotReachable() {
        view.showNotReachableError()
        view.hideProgress()
    }

    /**
     * The analytics event needs a cached group id, but the view goes back with a reload either
     * way.
     */
    override fun onAddSuccess() {
        val currentGroup = GroupInteractor.Cache.currentGroup
        if (currentGroup != null) {
            MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType.ACTION_GROUP_ADD_MEMBER.value,
                hashMapOf("id" to currentGroup.id.toString()))
        }
        view.navBackReload()
    }

    override fun onCreateSuccess() {
        view.navBackReload()
    }

    /**
     * Parse failures are shown to the user as the not-reachable error.
     */
    override fun onParseError() {
        view.showNotReachableError()
    }
}
