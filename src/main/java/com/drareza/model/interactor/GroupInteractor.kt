/*
 * Sits between screens and the group repository: each public method starts one repository call
 * with a success and an error callback, then reports the outcome to a listener supplied by the
 * caller. Results also update shared state in two singleton caches: this class's Cache, which
 * holds the group list and the last loaded group, and UserInteractor.Cache, which holds the
 * signed-in user and their active group. Screens that read those caches therefore see each change.
 * Activating a group also reconnects the group namespace of the optional websocket service. Error
 * callbacks send Constant.ERROR_NOT_REACHABLE to onNotReachable and other codes to onError;
 * editName also sends Constant.ERROR_PARSE to onParseError.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.entity.Group
import com.drareza.model.entity.GroupAlertType
import com.drareza.model.entity.GroupMember
import com.drareza.model.entity.Location
import com.drareza.model.entity.PhoneContact
import com.drareza.model.repository.IGroupRepository
import com.drareza.service.websocket.IWebsocketService
import com.drareza.service.websocket.namespaces.GroupWebSocketNamespace
import java.io.File
import timber.log.Timber

/**
 * deviceId is sent only with group alerts. websocketService may be null; the safe calls then skip
 * every websocket step, and the repository work still runs.
 */
class GroupInteractor(
   private val deviceId: String,
   private val groupRepository: IGroupRepository,
   private val websocketService: IWebsocketService?
) {
    //region Interfaces
    interface GenericListener {
        /**
         * onError receives the repository's message, onNotReachable is chosen when the code equals
         * Constant.ERROR_NOT_REACHABLE, and onParseError is reached only from editName.
         */
        fun onError(error: String)
        fun onNotReachable()
        fun onParseError()
    }

interface OnLoadGroupsListener : GenericListener {
        fun onSuccess(groups: List<Group>)
        fun onEmpty()
    }

    interface LoadGroupListener : GenericListener {
        fun onSuccess(group: Group)
    }

    interface ToggleGroupListener : GenericListener {
        /**
         * Receives the group returned by the toggle call when one was activated, or null once the
         * user has no active group.
         */
        fun onSuccess(group: Group?)
    }

    interface ContactListener : GenericListener{
        fun onSuccess(contacts: List<PhoneContact>)
    }

    interface AddMemberListener : GenericListener{
        fun onAddSuccess()
    }

    interface RemoveMemberListener : GenericListener{
        fun onRemoveSuccess(member: GroupMember)
    }

    interface RemoveAdminListener : GenericListener{
        fun onRemoveAdminSuccess(member: GroupMember)
    }

    interface AddAdminListener : GenericListener{
        fun onAddAdminSuccess(member: GroupMember)
    }

    interface ExitGroupListener : GenericListener{
        fun onExitSuccess()
    }

    interface ShareGroupListener : GenericListener{
        fun onShareSuccess(url: String)
    }

    interface ChangePictureGroupListener : GenericListener{
        fun onChangePictureSuccess()
    }

    interface CreateGroupListener : GenericListener{
        fun onCreateSuccess()
    }

    interface JoinGroupListener : GenericListener{
        fun onJoinSuccess(group: Group)
    }

    interface GroupAlertListener : GenericListener{
        fun onGroupAlertSuccess()
    }

    interface GroupNameListener : GenericListener{
        fun onChangeNameSuccess(name: String)
    }
    //endregion

    object Cache {
        /**
         * Replaced as a whole by loadGroups; toggleGroup only flips isActive on these same
         * objects, so the flags change without a reload.
         */
        var groups: List<Group> = emptyList()
        /**
         * Set by loadGroup to the last group fetched in detail; toggleGroup changes its isActive
         * flag but never replaces the object.
         */
        var currentGroup : Group? = null
    }

    fun loadGroups(listener: OnLoadGroupsListener) {
        groupRepository
            .getGroups(
                {
                    // The list is stored before the listener is notified, so the listener and
                    // later readers of Cache.groups see the same objects with isActive already
                    // set. For example, if the user's group has id 7 and the list holds groups 3
                    // and 7, only group 7 is set true; other flags keep the values the repository
                    // delivered.
                    Cache.groups = it

                    // Mark the user's current group as active
                    UserInteractor.Cache.user?.let { user ->
                        user.group?.let { group ->
                            (Cache.groups.firstOrNull { group.id == it.id })?.isActive = true;
                        }
                    }

                    listener.onSuccess(it);
                },
                { code, message ->
                    if (code == Constant.ERROR_NOT_REACHABLE) {
                        listener.onNotReachable()
                    } else {
                        listener.onError(message)
                    }
                })

    }

    /**
     * A null groupId asks the repository to turn off the active group. On success it first sets
     * isActive on Cache.groups so that only the returned group's id is true, or none when null. It
     * then either fetches the full group to store on the user and reconnect the websocket, or
     * clears the user's group.
     */
    fun toggleGroup(groupId: Int?, listener: ToggleGroupListener) {
        groupRepository.toggleGroup(
            groupId,
            { group ->

                for (g in Cache.groups) {
                    // Every flag is reset first, so a previously active group never stays marked
                    // alongside the new one.
                    g.isActive = false;
                    if (group != null) {
                        if (group.id == g.id) {
                            g.isActive = true;
                        }
                    }
                }

                // Both must be non-null: the returned group shows that a group was activated, and
                // groupId is the id used for the detail fetch.
                if (group != null && groupId != null) {
                    // The listener hears success only after this detail fetch succeeds. If the
                    // fetch fails, the list flags are already updated but the user's group is
                    // unchanged, and the error path is taken.
                    groupRepository.getGroup(groupId, { responseGroup ->
                        UserInteractor.Cache.user?.group = responseGroup
                        (websocketService?.getNamespace(GroupWebSocketNamespace.NAMESPACE) as GroupWebSocketNamespace?)?.user =
                            UserInteractor.Cache.user!!
                        // The namespace receives the refreshed user before it connects, so it
                        // joins with the new group; the !! above throws if no user is cached.
                        websocketService?.connectNamespace(GroupWebSocketNamespace.NAMESPACE)

                        Cache.currentGroup?.isActive = true;

                        listener.onSuccess(group)
                    }, { code, message ->
                        if (code == Constant.ERROR_NOT_REACHABLE) {
                            listener.onNotReachable()
                        } else {
                            listener.onError(message)
                        }
                    })

                } else {
                    // On deactivation the user keeps no group and no websocket connection is
                    // opened; enableGroup and disableGroup have already disconnected it.
                    UserInteractor.Cache.user?.group = null;


                    if (Cache.currentGroup != null) {
                        Cache.currentGroup!!.isActive = false;
                    }

                    listener.onSuccess(null)
                }
            },
            { code, message ->
                if (code == Constant.ERROR_NOT_REACHABLE) {
                    listener.onNotReachable()
                } else {
                    listener.onError(message)
                }
            }
        )
    }


    /**
     * Replaces Cache.currentGroup with a fresh object on every call, then sets isActive only when
     * its id matches the user's group id. For example, user group 7 and fetched group 7 give true;
     * fetched group 5 keeps the repository's value.
     */
    fun loadGroup(groupId: Int, listener: LoadGroupListener) {

        groupRepository.getGroup(groupId, { responseGroup ->
            Cache.currentGroup = responseGroup

            UserInteractor.Cache.user?.let { user ->
                if (responseGroup.id == user.group?.id) {
                    Cache.currentGroup?.isActive = true
                }
            }
            listener.onSuccess(responseGroup)
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * Disconnects the group namespace before toggling, so the socket does not stay joined to the
     * old group; toggleGroup reconnects it once the new group has been fetched.
     */
    fun enableGroup(group: Group, listener: ToggleGroupListener) {
        Timber.i("[GroupInteractor::enableGroup]")
        websocketService?.disconnectNamespace(GroupWebSocketNamespace.NAMESPACE)
        this.toggleGroup(group.id, listener)
    }

    /**
     * Passes null so toggleGroup takes its deactivation branch; the namespace stays disconnected
     * afterward.
     */
    fun disableGroup(listener: ToggleGroupListener) {
        Timber.i("[GroupInteractor::disableGroup]")
        websocketService?.disconnectNamespace(GroupWebSocketNamespace.NAMESPACE)
        this.toggleGroup(null, listener)
    }

    /**
     * Sends the phone contacts to the repository and passes on the list it returns, without
     * touching any cache.
     */
    fun getContacts(contact: List<PhoneContact>, listener: ContactListener){
        groupRepository.getContacts(contact, {
            listener.onSuccess(it)
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * Only the contact ids reach the repository; unlike removeMember, this leaves the group object
     * and its member count unchanged.
     */
    fun addMembers(group: Group, members: List<PhoneContact>, listener: AddMemberListener){
        groupRepository.addMembers(group.id, convertMembers(members), {
            listener.onAddSuccess()
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * After the server confirms, it decrements memberAmounts and removes the first member with a
     * matching id from the group's own list.
     */
    fun removeMember(group: Group, member: GroupMember, listener: RemoveMemberListener){
        groupRepository.removeMember(group.id, member.id, {
            group.memberAmounts -= 1;
            val members =  group.members
            for (groupMember in members) {
                if (groupMember.id == member.id) {
                    members.remove(groupMember);
                    // Breaking right after the removal stops the loop from iterating further over
                    // the list it just changed.
                    break;
                }
            }
            group.members = members;
            listener.onRemoveSuccess(member)
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * The flag is set on the caller's member object only after the server accepts, so a failure
     * leaves it unchanged.
     */
    fun addAdmin(group: Group, member: GroupMember, listener: AddAdminListener){
        groupRepository.addAdmin(group.id, member.id, {
            member.isAdmin = true
            listener.onAddAdminSuccess(member)
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * Works like addAdmin in reverse: the flag is cleared only on success.
     */
    fun removeAdmin(group: Group, member: GroupMember, listener: RemoveAdminListener){
        groupRepository.removeAdmin(group.id, member.id, {
            member.isAdmin = false
            listener.onRemoveAdminSuccess(member)
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }


    /**
     * Keeps order and duplicates: contacts with ids 4, 9, 4 become [4, 9, 4], and an empty input
     * gives an empty list.
     */
    fun convertMembers(members: List<PhoneContact>) : MutableList<Int>{
        val ids = ArrayList<Int>()
        for(member in members){
            ids.add(member.id)
        }
        return ids;
    }

    /**
     * The repository needs the user's id, so when no user is cached nothing is sent and the
     * listener is not called.
     */
    fun exitGroup(group: Group, listener: ExitGroupListener){
        UserInteractor.Cache.user?.let { user ->
                groupRepository.exitGroup(group.id, user.id, {
                    //Force disconnection of websocket when user exit group
                    websocketService?.disconnectNamespace(GroupWebSocketNamespace.NAMESPACE);
                    // Leaving the active group leaves the user with none, as on the server.
                    if (user.group?.id == group.id) user.group = null
                    listener.onExitSuccess()
                }, { code, message ->
                    if (code == Constant.ERROR_NOT_REACHABLE) {
                        listener.onNotReachable()
                    } else {
                        listener.onError(message)
                    }
                })
            }
    }

    /**
     * The URL string from the repository is handed straight to the listener.
     */
    fun shareGroup(group : Group, listener: ShareGroupListener){
        groupRepository.shareGroup(group.id, {
            listener.onShareSuccess(it)
        },{ code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * Uploads the file for the group; nothing local changes, and only the listener is told.
     */
    fun changePictureGroup(group: Group, file : File, listener: ChangePictureGroupListener){
        groupRepository.editPictureGroup(group.id, file, {
            listener.onChangePictureSuccess()
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * file may be null, so a group can be created without a picture; members are reduced to ids,
     * and the new group is not added to Cache.groups.
     */
    fun createGroup(name: String, file:File?, members :List<PhoneContact>, listener: CreateGroupListener){
        groupRepository.createGroup(name, file, convertMembers(members), {
            listener.onCreateSuccess()
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * resource is passed unchanged to the repository, which returns the joined group; Cache.groups
     * is not updated here.
     */
    fun joinGroup(resource: String, listener: JoinGroupListener){
        groupRepository.joinGroup(resource, {
            listener.onJoinSuccess(it)
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }


    /**
     * Like exitGroup, this does nothing when no user is cached. The alert carries the device id,
     * the user id, the active group id, the user's cached coordinates and the text identifier from
     * getGroupAlertIdentifier.
     */
    fun sendGroupAlert(type: GroupAlertType, listener: GroupAlertListener){
        UserInteractor.Cache.user?.let { user ->

            // A user without a group has nowhere to send the alert
            val groupId = user.group?.id
            if (groupId == null) {
                listener.onError("The user has no group")
                return
            }

            val alertIdentifier = getGroupAlertIdentifier(type)

            groupRepository.sendGroupAlert(deviceId,user.id, groupId, Location(user.latitude, user.longitude), alertIdentifier,{
                listener.onGroupAlertSuccess()
            }, { code, message ->
                if (code == Constant.ERROR_NOT_REACHABLE) {
                    listener.onNotReachable()
                } else {
                    listener.onError(message)
                }
            })
        }
    }


    /**
     * Compares by value rather than by enum identity, so any type that shares a value with a
     * listed entry maps to that entry's identifier; types outside the five listed fall through to
     * the final return.
     */
    fun getGroupAlertIdentifier(type: GroupAlertType) : String{
        if(type.value == GroupAlertType.ACCIDENT_MANUAL.value){
            return  "accident_manual";
        }else if(type.value == GroupAlertType.BREAK.value){
            return  "break";
        }else if(type.value == GroupAlertType.PETROL.value){
            return  "petrol";
        }else if(type.value == GroupAlertType.LOST.value){
            return  "lost";
        }else if(type.value == GroupAlertType.PRICK.value){
            return  "prick";
        }
        return "";
    }

    /**
     * The only method that separates parse errors. On success it reports the name that was sent
     * rather than one read back, and no cached group is renamed.
     */
    fun editName(groupId: Int, name: String, listener: GroupNameListener){
        groupRepository.editName(groupId, name, {
            listener.onChangeNameSuccess(name)
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else if(code == Constant.ERROR_PARSE){
                listener.onParseError()
            }else {
                listener.onError(message)
            }
        })
    }

}
