/*
 * Passes contact reads, saves and clears straight through to the database object from
 * Injection.injectDatabase(), and fetches that object anew on each call.
 */
package com.drareza.model.repository.database

import com.drareza.model.entity.PhoneContact
import com.drareza.model.repository.IContactRepository
import com.drareza.service.Injection

class DatabaseContactRepository : IContactRepository {

    override fun getContacts(): List<PhoneContact> {
        val contacts = Injection.injectDatabase()
                .getContacts()
        // An empty result is replaced by emptyList(). A non-empty list is returned as the database
        // gave it.
        return if (contacts.isEmpty()) {
            emptyList()
        } else {
            contacts
        }
    }

    override fun saveContacts(contacts: List<PhoneContact>) {
        Injection.injectDatabase()
                .saveContacts(contacts)
    }

    override fun clearContacts() {
        Injection.injectDatabase()
                .clearContacts()
    }

}
