/*
 * Declares the asynchronous group operations: listing and fetching groups, creating and joining
 * them, editing name and picture, sharing, managing admins and members, sending alerts and
 * matching phone contacts. Every method ends in a success callback and an error callback that
 * takes an integer code and a message. Groups, members and admins are addressed by integer id,
 * except where noted on a method.
 */
package com.drareza.model.repository

import com.drareza.model.entity.Group
import com.drareza.model.entity.Location
import com.drareza.model.entity.PhoneContact
import java.io.File

interface IGroupRepository {

    fun getGroups(
        successListener: (List<Group>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun getGroup(
        groupId: Int,
        successListener: (Group) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Creating a group takes an optional picture file and member ids; success carries no group.
     */
    fun createGroup(
        name: String,
        file: File?,
        member: List<Int>,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Joining takes a String resource rather than a group id and returns the joined Group.
     */
    fun joinGroup(
        resource: String,
        successListener: (Group) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * The group id is nullable here, and success may carry a null Group.
     */
    fun toggleGroup(
        groupId: Int?,
        successListener: (Group?) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun editName(
        groupId: Int,
        name: String,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun editPictureGroup(
        groupId: Int,
        file: File,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * The share result comes back as a String rather than a Group.
     */
    fun shareGroup(
        groupId: Int,
        successListener: (String) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun addAdmin(
        groupId: Int,
        member: Int,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun removeAdmin(
        groupId: Int,
        member: Int,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Members come as a MutableList of ids, unlike the read-only List that createGroup takes.
     */
    fun addMembers(
        groupId: Int,
        members: MutableList<Int>,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun exitGroup(
        groupId: Int,
        userId: Int,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun removeMember(
        groupId: Int,
        member: Int,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * The alert type is a free String, and the sender is given by both a device id and a user id.
     */
    fun sendGroupAlert(
        deviceId: String,
        userId: Int,
        groupId: Int,
        location: Location,
        type: String,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Takes the phone contacts to check and returns a PhoneContact list through the success
     * callback.
     */
    fun getContacts(
        contacts: List<PhoneContact>,
        successListener: (List<PhoneContact>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )
}
