/*
 * Stores a contact as a Realm object that Gson can also fill from JSON. Init copies each
 * constructor parameter into its mutable property; copy() rebuilds a separate instance from the
 * current values, and Builder turns a JSONArray into a list, or an empty one when parsing fails.
 */
package com.drareza.model.entity

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.realm.RealmObject
import org.json.JSONArray

/**
 * Every parameter has a default, so a no-argument constructor exists, which Realm requires.
 */
open class PhoneContact(id: Int = 0, name: String? = null, photo: String? = null,
                        phone: String? = null, prefix: String? = null, motorbike: String? = null,
                        hasDrareza: Boolean = false, isSelected: Boolean = false,
                        formattedPhone: String? = null, inGroup: Boolean = false) : RealmObject() {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null

    @SerializedName("photo")
    var photo: String? = null

    @SerializedName("phone_number")
    var phone: String? = null

    @SerializedName("phone_country_code")
    var prefix: String? = null

    @SerializedName("motorbike")
    var motorbike: String? = null

    var hasDrareza: Boolean = false

    var isSelected: Boolean = false

    var formattedPhone: String? = null

    var inGroup: Boolean = false

    init {
        this.id = id
        this.name = name
        this.photo = photo
        this.phone = phone
        this.prefix = prefix
        this.motorbike = motorbike
        this.hasDrareza = hasDrareza
        this.isSelected = isSelected
        this.formattedPhone = formattedPhone
        this.inGroup = inGroup
    }

    fun copy(): PhoneContact {
        return PhoneContact(this.id, this.name, this.photo, this.phone, this.prefix, this.motorbike, this.hasDrareza,
                this.isSelected, this.formattedPhone, this.inGroup)
    }

    companion object Builder {

        fun fromJsonArray(json: JSONArray): List<PhoneContact> {
            val gson = GsonBuilder().create()
            val phoneContacts = emptyList<PhoneContact>()
            try {
                // The anonymous TypeToken keeps the List<PhoneContact> type that erasure would
                // drop; malformed JSON ends in the empty list below.
                return gson.fromJson(json.toString(), object : TypeToken<List<PhoneContact>>() {}.type)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return phoneContacts
        }
    }
}
