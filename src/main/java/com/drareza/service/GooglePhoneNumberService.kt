/*
 * Formats and parses phone numbers with libphonenumber, as a singleton set up through
 * createInstance with a default region. format builds a number from a country code and national
 * digits and renders it in international form. parse keeps only digits and plus signs and parses
 * the result against the given or default region. It returns the country code and national number
 * as strings, or null on failure.
 */
package com.drareza.service

import android.content.Context

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

import timber.log.Timber

class GooglePhoneNumberService private constructor(val context: Context, private val defaultLocale: String) : IPhoneNumberService {

    // <editor-fold desc="Variables">

    var phoneNumberUtil: PhoneNumberUtil? = PhoneNumberUtil.createInstance(context)

    // </editor-fold>

    // <editor-fold desc="IPhoneNumberService">

    override fun format(countryCode: String, phoneNumber: String): String {
        val phone = Phonenumber.PhoneNumber()
        // Both inputs must be plain digits: toInt and toLong throw NumberFormatException on text
        // such as "12 34", and leading zeros in the national part are lost.
        phone.countryCode = countryCode.toInt()
        phone.nationalNumber = phoneNumber.toLong()
        return phoneNumberUtil?.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) ?: String.format("(+%d) %s", phone.countryCode, phone.rawInput)
    }

    override fun parse(phone: String, locale: String?): Pair<String, String>? {
        var localeValue = locale
        if (localeValue == null) {
            // A null locale falls back to the region given at creation.
            localeValue = defaultLocale
        }
        // Cleaning traced: "+1 (555) 010-9999" becomes "+15550109999" after both replacements.
        var phoneValue = phone.replace("\\s".toRegex(), "")
        phoneValue = phoneValue.replace("[^0-9+]".toRegex(), "")
        Timber.i("[GooglePhoneNumberService::parse]: " + phone + " -> " + phoneValue)
        // The return inside try exits parse directly with the pair; parse failures throw, and
        // every exception is logged and turned into null.
        return try {
            val phoneNumber = phoneNumberUtil?.parse(phoneValue, localeValue)
            if (phoneNumber != null) {
                Timber.i("[GooglePhoneNumberService::parse]: Parse Ok ${phoneNumber.countryCode} ${phoneNumber.nationalNumber}")
                return Pair(
                    phoneNumber.countryCode.toString(),
                    phoneNumber.nationalNumber.toString()
                )
            } else {
                Timber.i("[GooglePhoneNumberService::parse]: error parsing phone number $phoneValue")
                null
            }
        } catch (e: Exception) {
            Timber.i("[GooglePhoneNumberService::parse]: exception parsing phone number $phoneValue")
            null
        }
    }

    // </editor-fold>

    // <editor-fold desc="Static Methods">

    companion object {

        /**
         * Throws if createInstance was never called, since the property is lateinit.
         */
        fun getInstance(): IPhoneNumberService {
            return phoneNumberInstance
        }

        fun createInstance(context: Context, defaultLocale: String) {
            phoneNumberInstance = GooglePhoneNumberService(context, defaultLocale)
        }

        // <editor-fold desc="Variables">

        lateinit var phoneNumberInstance: IPhoneNumberService

        // </editor-fold>

    }

    // </editor-fold>

}
