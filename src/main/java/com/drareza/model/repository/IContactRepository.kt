/*
 * Declares synchronous storage of phone contacts: read them all, save a list, or clear all.
 */
package com.drareza.model.repository

import com.drareza.model.entity.PhoneContact

interface IContactRepository {

    fun getContacts(): List<PhoneContact>

    fun saveContacts(contacts: List<PhoneContact>)

    fun clearContacts()
}
