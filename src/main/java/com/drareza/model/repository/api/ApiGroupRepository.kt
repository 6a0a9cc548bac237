/*
 * Maps each group operation to a single IApiService call, wrapped in the shared request helper
 * from ApiRepository. That helper checks connectivity, requires a success state and runs the given
 * parser on the body. Operations with nothing to read pass an empty parser and call their
 * no-argument listener. Those that return data read "data" as an object, array, string or null.
 * Paths are built from the URL constants plus group or member ids. Parameters go as string maps,
 * JSON bodies or multipart parts, depending on the endpoint.
 */
package com.drareza.model.repository.api

import com.drareza.model.entity.Group
import com.drareza.model.entity.Location
import com.drareza.model.entity.PhoneContact
import com.drareza.model.repository.IGroupRepository
import com.drareza.service.IApiService
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Travel groups over the API: listing, creating and joining groups, the active group, members and
 * admins, alerts to the group, and matching phone contacts against registered users.
 */
class ApiGroupRepository(apiService: IApiService) : ApiRepository(apiService), IGroupRepository {

    /**
     * Group paths append ids, as in /groups/12/admins/5 for member 5 of group 12.
     */
    private val URL_GROUPS = "/groups"
    private val URL_JOIN = "/groups/join"
    private val URL_ACTIVE = "/groups/active"
    private val URL_CONTACTS = "/users/contacts"

    override fun getGroups(
        successListener: (List<Group>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Each element of data becomes a Group, and an empty array gives an empty list. An element
        // that fails to parse turns the whole call into ERROR_PARSE.
        request("getGroups", { s, e -> apiService.get(URL_GROUPS, null, null, s, e) },
            { json ->
                val data = json.getJSONArray("data")
                (0 until data.length()).map { Group.Builder.fromJson(data.getJSONObject(it)) }
            }, successListener, errorListener)
    }

    override fun getGroup(
        groupId: Int,
        successListener: (Group) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        request("getGroup", { s, e -> apiService.get("$URL_GROUPS/$groupId", null, null, s, e) },
            { Group.Builder.fromJson(it.getJSONObject("data")) }, successListener, errorListener)
    }

    override fun createGroup(
        name: String,
        file: File?,
        member: List<Int>,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Multipart text parts are strings, so the member ids go as a JSON array text; a group
        // without a picture sends no image part (null values are skipped).
        val params = mapOf("name" to name, "image" to file, "members" to JSONArray(member).toString())
        // The parser returns Unit, so the body is not read beyond the state check.
        request("createGroup", { s, e -> apiService.multipart(URL_GROUPS, params, null, s, e) },
            { }, { successListener() }, errorListener)
    }

    override fun joinGroup(
        resource: String,
        successListener: (Group) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The resource string is posted as given, and the answer is parsed into the joined group.
        request("joinGroup", { s, e -> apiService.post(URL_JOIN, mapOf("resource" to resource), null, s, e) },
            { Group.Builder.fromJson(it.getJSONObject("data")) }, successListener, errorListener)
    }

    override fun toggleGroup(
        groupId: Int?,
        successListener: (Group?) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // No group id leaves the active group; the answer then has no group (null data).
        val params = groupId?.let { mapOf("groupId" to it.toString()) }
        // isNull is true both for a missing data key and for a JSON null, so either one gives the
        // listener a null group. With no id, params is null.
        request("toggleGroup", { s, e -> apiService.post(URL_ACTIVE, params, null, s, e) },
            { if (it.isNull("data")) null else Group.Builder.fromJson(it.getJSONObject("data")) },
            successListener, errorListener)
    }

    override fun editName(
        groupId: Int,
        name: String,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // A rename is a POST to the group's own path carrying only the name field.
        request("editName", { s, e -> apiService.post("$URL_GROUPS/$groupId", mapOf("name" to name), null, s, e) },
            { }, { successListener() }, errorListener)
    }

    override fun editPictureGroup(
        groupId: Int,
        file: File,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The picture goes as the single multipart part "image" under the group's image path.
        request("editPictureGroup", { s, e -> apiService.multipart("$URL_GROUPS/$groupId/image", mapOf("image" to file), null, s, e) },
            { }, { successListener() }, errorListener)
    }

    override fun shareGroup(
        groupId: Int,
        successListener: (String) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // A missing data key makes getString throw, which request reports as ERROR_PARSE.
        request("shareGroup", { s, e -> apiService.post("$URL_GROUPS/$groupId/share", null, null, s, e) },
            { it.getString("data") }, successListener, errorListener)
    }

    override fun addAdmin(
        groupId: Int,
        member: Int,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        request("addAdmin", { s, e -> apiService.post("$URL_GROUPS/$groupId/admins/$member", null, null, s, e) },
            { }, { successListener() }, errorListener)
    }

    override fun removeAdmin(
        groupId: Int,
        member: Int,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Adding and removing an admin use the same path and differ only in method: POST versus
        // DELETE.
        request("removeAdmin", { s, e -> apiService.delete("$URL_GROUPS/$groupId/admins/$member", null, null, s, e) },
            { }, { successListener() }, errorListener)
    }

    override fun addMembers(
        groupId: Int,
        members: MutableList<Int>,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The ids go as a real JSON array in a JSON body, unlike createGroup, which sends them as
        // text in a multipart part.
        val body = JSONObject().put("members", JSONArray(members))
        request("addMembers", { s, e -> apiService.post("$URL_GROUPS/$groupId/members", body, null, s, e) },
            { }, { successListener() }, errorListener)
    }

    override fun exitGroup(
        groupId: Int,
        userId: Int,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The server knows the user from the Authentication header, so only the group is sent.
        request("exitGroup", { s, e -> apiService.post("$URL_GROUPS/$groupId/exit", null, null, s, e) },
            { }, { successListener() }, errorListener)
    }

    override fun removeMember(
        groupId: Int,
        member: Int,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Same path shape as removeAdmin, with members in place of admins.
        request("removeMember", { s, e -> apiService.delete("$URL_GROUPS/$groupId/members/$member", null, null, s, e) },
            { }, { successListener() }, errorListener)
    }

    override fun sendGroupAlert(
        deviceId: String,
        userId: Int,
        groupId: Int,
        location: Location,
        type: String,
        successListener: () -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // All values are sent as strings, with coordinates written by Double.toString; for
        // example, a latitude of 40.4 goes as "40.4".
        val params = mapOf(
            "deviceId" to deviceId,
            "userId" to userId.toString(),
            "latitude" to location.latitude.toString(),
            "longitude" to location.longitude.toString(),
            "type" to type
        )
        request("sendGroupAlert", { s, e -> apiService.post("$URL_GROUPS/$groupId/alert", params, null, s, e) },
            { }, { successListener() }, errorListener)
    }

    override fun getContacts(
        contacts: List<PhoneContact>,
        successListener: (List<PhoneContact>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The numbers are the national part (ContactInteractor has parsed them), which is how
        // registered users are matched and how the stored contacts are compared afterwards.
        val body = JSONObject().put("phones", JSONArray(contacts.mapNotNull { it.phone }))
        // mapNotNull drops contacts with a null phone, so three contacts with one missing number
        // send two. The returned list is built from data, not from the input.
        request("getContacts", { s, e -> apiService.post(URL_CONTACTS, body, null, s, e) },
            { PhoneContact.fromJsonArray(it.getJSONArray("data")) }, successListener, errorListener)
    }
}
