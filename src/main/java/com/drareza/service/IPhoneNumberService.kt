package com.drareza.service

/**
 * Phone Number Service. Format, parse phone number
 */
interface IPhoneNumberService {
    /**
     * The result is a pair of strings, or null when the number cannot be parsed.
     */
    fun parse(phone: String, locale: String? = null): Pair<String, String>?
    fun format(countryCode: String, phoneNumber: String): String?
}
