/*
 * Holds a user profile that Gson fills from JSON through the @SerializedName keys, plus
 * client-only state such as the four-digit entry code, location, battery level and the selected
 * bike. createUser turns a freshly parsed user into a working copy: it deep-copies it, pads
 * contacts to two slots, moves phoneCountry and phoneNumber into userPhone, and rebuilds bikes and
 * selectedBike from the first server bike. The query methods read that prepared state: hasBike
 * depends on bikes, which only copy() and createUser fill, and hasPhone depends on userPhone.
 * isReadyForQr needs eight profile fields non-null, and isReadyForInsurance also needs at least
 * two image archives.
 */
package com.drareza.model.entity

import com.drareza.Constant
import com.google.gson.annotations.SerializedName
import java.io.File
import kotlin.math.pow
import timber.log.Timber

class User {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("email")
    var email: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("phone")
    @Deprecated("Used in old version of Gas Biker")
    var phone: String = ""

    @SerializedName("sex_gender")
    var sexGender: String? = null

    @SerializedName("date_of_birth")
    var dateOfBirth: String? = null

    @SerializedName("nif")
    var nif: String? = null

    @SerializedName("country")
    var country: String? = null

    @SerializedName("province")
    var province: String? = null

    @SerializedName("city")
    var city: String? = null

    @SerializedName("postal_code")
    var postalCode: String? = null

    @SerializedName("address")
    var address: String? = null

    @SerializedName("photo")
    var photo: String = ""

    var beacon: Beacon? = null

    var picture: File? = null

    var userPhone : UserPhone = UserPhone()

    var batteryLevel: Int = 0
    var longitude: Double = 0.0
    var latitude: Double = 0.0

    @SerializedName("healthinfo1")
    var healthInfo1: String = ""
    @SerializedName("healthinfo2")
    var healthInfo2: String = ""

    /**
     * Server-side phone value; createUser copies it with phoneCountry into userPhone, which
     * hasPhone and getPhoneWithPrefix read.
     */
    @SerializedName("phone_number")
    var phoneNumber: Long = 0

    @SerializedName("phone_country_code")
    var phoneCountry: Int = 0

    @SerializedName("group_active")
    var group: Group? = null

    @SerializedName("have_phone_requests")
    var phoneRequest: Boolean = false

    @SerializedName("phone_validated")
    var validatedPhone: Boolean = false

    @SerializedName("userbikes")
    var userbikes : ArrayList<UserBike> = ArrayList()

    @SerializedName("bikes")
    @Transient
    var bikes : ArrayList<UserBike> = ArrayList()

    /**
     * Set by createUser to the id of the first entry in userbikes.
     */
    var userBikeId: Int = 0
    var selectedBike: BikeBrand? = null

    /**
     * A null entry marks an empty slot; createUser adds nulls so the list has at least two
     * entries, which is why size and getEmergencyContactsCount can differ.
     */
    @SerializedName("contacts")
    var contacts = ArrayList<EmergencyContact?>()

    // Four digits, -1 marks a digit not yet entered
    var code : ArrayList<Int> = ArrayList(listOf(-1, -1, -1, -1))
    var token : String = ""

    //Insurance
    @SerializedName("stripe_customer_id")
    var stripeCustomerId: String? = null

    @SerializedName("image_archives")
    var imageArchives : ArrayList<ImageArchive> = ArrayList()

    @SerializedName("purchases")
    var purchases : ArrayList<UserPurchase> = ArrayList()

    @SerializedName("qrs")
    var qrs : ArrayList<SosQr> = ArrayList()

    @SerializedName("gas_station_code")
    var gasStationCode: WayletCode? = null

    fun setLocation(latitude: Double, longitude: Double){
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * Reads the digits as a base-10 number, most significant first: [1,2,3,4] gives 1*1000 + 2*100
     * + 3*10 + 4 = 1234. A digit still at -1 adds a negative term, so check isCompleteCode first.
     */
    fun getCodeNumber(): Int {
        var count = 0
        code.forEachIndexed { index, integer ->
            count += ((integer * 10.0.pow(code.size - 1 - index))).toInt()
        }
        return count
    }

    fun isCompleteCode(): Boolean {
        code.forEach { integer ->
            // a digit still at -1 has not been entered
            if (integer == -1){
                return false
            }
        }
        return true
    }

    fun getPhoneWithPrefix(): String{
        return "+" + userPhone.prefix + " " + userPhone.phone
    }

    /**
     * clear() empties the old list object in place, so anyone still holding it sees it empty. The
     * property then points to a fresh list of four -1 slots.
     */
    fun resetCode(){
        code.clear()
        code = ArrayList(listOf(-1, -1, -1, -1))
    }

    fun hasPhoto(): Boolean{
        return photo != ""
    }

    /**
     * Builds a new User. Nested objects (beacon, bikes, contacts, group, purchases, qrs, image
     * archives, selected bike, userPhone) get new instances through their own copy(), while
     * gasStationCode shares the same reference. The token, picture, latitude, longitude,
     * phoneNumber and phoneCountry fields keep the new User's defaults.
     */
    fun copy(): User {
        val otherUser = User()
        otherUser.name = this.name ?: ""
        otherUser.photo = this.photo ?: ""
        otherUser.beacon = this.beacon?.copy()
        otherUser.batteryLevel = this.batteryLevel
        otherUser.id = this.id
        otherUser.email = this.email
        otherUser.phone = this.phone
        otherUser.phoneRequest = this.phoneRequest
        otherUser.validatedPhone = this.validatedPhone
        otherUser.userBikeId = this.userBikeId
        this.healthInfo1?.let { otherUser.healthInfo1 = it }
        this.healthInfo2?.let { otherUser.healthInfo2 = it }
        // Emptied first because a new User starts with four -1 digits; the source digits are then
        // appended into the copy's own list.
        otherUser.code.clear()
        for (i in this.code){
            otherUser.code.add(i)
        }
        // Each server bike is copied twice, so bikes mirrors userbikes in the copy even though
        // bikes is never deserialized.
        for (bike in this.userbikes){
            otherUser.userbikes.add(bike.copy())
            otherUser.bikes.add(bike.copy())
        }
        otherUser.selectedBike = this.selectedBike?.copy()
        for (c in this.contacts) otherUser.contacts.add(c?.copy())
        otherUser.userPhone = this.userPhone.copy()
        otherUser.group = this.group?.copy()

        for (purchase in this.purchases) otherUser.purchases.add(purchase.copy())
        for (qr in this.qrs) otherUser.qrs.add(qr.copy())
        otherUser.sexGender = this.sexGender
        otherUser.nif = this.nif
        otherUser.country = this.country
        otherUser.province = this.province
        otherUser.city = this.city
        otherUser.postalCode = this.postalCode
        otherUser.dateOfBirth = this.dateOfBirth
        otherUser.address = this.address
        otherUser.stripeCustomerId = this.stripeCustomerId

        otherUser.imageArchives.clear()
        for (archive in this.imageArchives){
            otherUser.imageArchives.add(archive.copy())
            Timber.i("Image = "+ archive.photo)
        }

        otherUser.gasStationCode = this.gasStationCode
        return otherUser
    }

    /**
     * Counts only non-null slots, so a padded list [contact, null] gives 1.
     */
    fun getEmergencyContactsCount(): Int{
        var count  = 0
        for (c in contacts) if (c != null) count++
        return count
    }

    /**
     * Builds "brand model year" with single spaces and stops at the first missing level. With no
     * selected bike it returns an empty string. With a brand but no model it returns the brand
     * name alone.
     */
    fun getMotorbike(): String{
        var motorbikeName = ""
        if (selectedBike != null){
            motorbikeName += selectedBike!!.name
            if (selectedBike!!.selectedModel != null){
                motorbikeName += " " + selectedBike!!.selectedModel!!.model
                if (selectedBike!!.selectedModel!!.selectedBikeYear != null)
                    motorbikeName += " " + selectedBike!!.selectedModel!!.selectedBikeYear!!.year
            }
        }
        return motorbikeName
    }

    /**
     * True as soon as any slot is non-null. An empty list or a list of only nulls gives false.
     */
    fun hasContacts(): Boolean{
        if (contacts.isEmpty()) return false

        var found = false
        for (i in 0 until contacts.size) {
            if (contacts[i] != null) {
                found = true
                break
            }
        }
        return found
    }

    fun hasBike(): Boolean = bikes.isNotEmpty()
    /**
     * Both parts must be non-zero; createUser fills them from phoneNumber and phoneCountry.
     */
    fun hasPhone(): Boolean = userPhone.phone != 0L && userPhone.prefix != 0

    /**
     * Only replaces the first bike, and does nothing when the list is empty. bikes and userBikeId
     * are left as they were.
     */
    fun setUserBike(userBike: User.UserBike){
        if (userbikes.isNotEmpty()){
            userbikes[0] = userBike
        }
    }

    /**
     * Returns the first purchase whose type is the literal "insurance", or null.
     */
    fun getInsurancePurchase(): UserPurchase?{
        for (purchase in purchases) if (purchase.type == "insurance") return purchase
        return null
    }

    fun isReadyForInsurance(): Boolean {
        if (!isReadyForQr()) return false
        return imageArchives.size >= 2
    }

    fun isReadyForQr(): Boolean {
        return (dateOfBirth != null &&
                sexGender != null &&
                nif != null &&
                country != null &&
                province != null &&
                city != null &&
                postalCode != null &&
                address != null)
    }

    /**
     * True if any purchase has the silver or gold type; getPremiumPurchase returns the first such
     * purchase in list order.
     */
    fun isPremium(): Boolean{
        for (purchase in purchases){
            if (purchase.type == Constant.PURCHASE_TYPE_SILVER || purchase.type == Constant.PURCHASE_TYPE_GOLD) return true
        }
        return false
    }

    fun getPremiumPurchase(): UserPurchase?{
        for (purchase in purchases){
            if (purchase.type == Constant.PURCHASE_TYPE_SILVER || purchase.type == Constant.PURCHASE_TYPE_GOLD) return purchase
        }
        return null
    }

    /**
     * The fields are value types, so the data-class copy() used in User.copy gives an independent
     * instance.
     */
    data class UserPhone(
        var prefix: Int = 0,
        var phone: Long = 0,
        var countryCode: String = ""
    )

    /**
     * As a data class it gets copy(), used to duplicate every bike into both userbikes and bikes.
     */
    data class UserBike(
        var brand : String = "",
        var model : String = "",
        var year : String? = "",

        var last_reten_oil_change: String? = null,
        var last_batery_change: String? = null,

        var driver_licence_date: String? = null,
        var assurance_expires_date: String? = null,
        var last_technical_revision_date: String? = null,

        var id: Int = 0,
        var km: Int = 0,
        var last_oil_change: Int = 0,
        var last_brand_used: String? = null,
        var last_tires_change: Int? = null,
        var last_tires_brand: String? = null,
        var last_air_filter_change: Int? = null,
        var next_kit_change: Int? = null,
        var next_brakes_change: Int? = null,
        var next_plugs_change: Int? = null,
        var next_anti_freeze_change: Int? = null,
        var last_transmission_oil_change: Int? = null,
        var driver_licence_type: String? = null,
        var notify_technical_revision: Boolean = false,
        var notify_assurance_expires: Boolean = false,
        var assurance_brand: String? = null
    )

    companion object{
        /**
         * Expects a user as parsed from the server and returns a separate working copy; the
         * argument is left unchanged.
         */
        fun createUser(user: User): User {
            val otherUser = user.copy()
            //Pad contacts to at least two slots
            var count = user.contacts.size
            while (count < 2){
                count++
                otherUser.contacts.add(null)
            }

            //Restore Phone Number
            otherUser.userPhone.prefix = user.phoneCountry
            otherUser.userPhone.phone = user.phoneNumber

            otherUser.batteryLevel = user.batteryLevel
            // Both lists are rebuilt from user.userbikes, replacing what copy() put there, with
            // fresh copies in the same order.
            otherUser.userbikes.clear()
            otherUser.bikes.clear()
            for (bike in user.userbikes){
                otherUser.userbikes.add(bike.copy())
                otherUser.bikes.add(bike.copy())
            }

            //set first user bike
            if (otherUser.userbikes.isNotEmpty()){
                otherUser.userBikeId = otherUser.userbikes[0].id
            }
            if (otherUser.bikes.isNotEmpty()) {
                val userBike = otherUser.bikes[0]

                // The brand, model and year objects are created anew and filled from the first
                // bike. When year is null, BikeYear keeps its own default year.
                otherUser.selectedBike = BikeBrand()
                otherUser.selectedBike!!.selectedModel = BikeModel()
                otherUser.selectedBike!!.selectedModel!!.selectedBikeYear = BikeYear()

                otherUser.selectedBike!!.name = userBike.brand
                otherUser.selectedBike!!.selectedModel!!.model = userBike.model
                if (userBike.year != null)
                    otherUser.selectedBike!!.selectedModel!!.selectedBikeYear!!.year =
                        userBike.year!!
            }

            // Sets the phone fields again after the bike step with the same values as above, so
            // userPhone matches the server's phoneNumber and phoneCountry.
            otherUser.userPhone.phone = user.phoneNumber
            otherUser.userPhone.prefix= user.phoneCountry
            otherUser.beacon = user.beacon?.copy()

            // Purchases, QR codes and image archives are cleared and recopied from user, so each
            // ends with exactly user's entries as new copies.
            otherUser.purchases.clear()
            for (purchase in user.purchases) otherUser.purchases.add(purchase.copy())
            otherUser.qrs.clear()
            for (qr in user.qrs) otherUser.qrs.add(qr.copy())

            otherUser.stripeCustomerId = user.stripeCustomerId
            otherUser.sexGender = user.sexGender
            otherUser.nif = user.nif
            otherUser.country = user.country
            otherUser.province = user.province
            otherUser.city = user.city
            otherUser.postalCode = user.postalCode
            otherUser.address = user.address
            otherUser.dateOfBirth = user.dateOfBirth

            otherUser.imageArchives.clear()
            for (archive in user.imageArchives) otherUser.imageArchives.add(archive.copy())

            otherUser.gasStationCode = user.gasStationCode

            return otherUser
        }
    }
}
