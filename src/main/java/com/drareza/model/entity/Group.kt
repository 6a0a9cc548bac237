/*
 * Group and member list, built from JSON by Gson with keys mapped through SerializedName. The
 * creation date is read separately from the "created" key. The merge methods copy fresh member
 * coordinates into members already held.
 */
package com.drareza.model.entity

import com.drareza.util.Dater
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.File
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

data class Group(
	@SerializedName("id") var id: Int = 0,
	@SerializedName("name") var name: String = "",
	@SerializedName("imageName") var image: String? = null,
	@SerializedName("members_amount") var memberAmounts: Int = 0,
	var date: Date? = null,
	var isActive: Boolean = false,
	@SerializedName("chat_members") var members: ArrayList<GroupMember> = arrayListOf(),
	var localImage: File? = null
) {

	object Builder {
		@Throws(JSONException::class)
		fun fromJson(json: JSONObject) : Group {
			val group = Gson().fromJson(json.toString(), Group::class.java)
			// If "created" cannot be parsed, date is set to null and no exception is thrown; if
			// the key is absent, date keeps whatever Gson assigned.
			if (json.has("created")) {
				val dateStr = json.getString("created")
				try {
					group.date = Dater.createFrom(dateStr, "yyyy-MM-dd")
				} catch (e: Exception) {
					group.date = null
				}
			}
			return group
		}
	}

	/**
	 * Matches the first member with the same id and updates only its coordinates. It returns that
	 * existing member, or null when the argument was appended as new.
	 */
	fun mergeMember(member: GroupMember): GroupMember? {
		val current = members.firstOrNull { it.id == member.id }
		if (current != null) {
			current.latitude = member.latitude
			current.longitude = member.longitude
		} else members.add(member)
		return current
	}

	/**
	 * Updates only members already in the group; incoming members with no match are ignored, not
	 * added.
	 */
	fun mergeMembers(members: List<GroupMember>) {
		for (item in this.members) {
			val member = members.firstOrNull { it.id == item.id }
			if (member != null) {
				item.latitude = member.latitude
				item.longitude = member.longitude
				// The copy goes the other way here, so the incoming object receives the stored
				// photo.
				member.photo = item.photo
			}
		}
	}

}
