/*
 * Merges the device's contacts with contacts kept in a repository, after splitting each phone
 * number into a prefix and a number through the phone number service. getRemoteContacts sends
 * contacts to the group repository and replaces the stored contacts with what it returns. Only
 * then does it run the merge, so device contacts whose number matches a stored one come back
 * rebuilt from the stored entry. Outcomes are reported through the listener interfaces declared
 * here.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.entity.PhoneContact
import com.drareza.model.repository.IContactRepository
import com.drareza.model.repository.IGroupRepository
import com.drareza.service.IPhoneNumberService

import timber.log.Timber

class ContactInteractor(
    private val groupRepository: IGroupRepository,
    private val contactRepository: IContactRepository,
    private val phoneNumberService: IPhoneNumberService
) {

    companion object Cache {
        var phoneContacts: List<PhoneContact> = emptyList()
    }

    /**
     * Copies the list but not its elements, so the prefix, phone and formatted phone are written
     * onto the caller's own PhoneContact objects. Contacts with a null or unparsable phone are
     * returned unchanged.
     */
    fun getContacts(deviceContacts: List<PhoneContact>): List<PhoneContact> {
        val contacts = mutableListOf<PhoneContact>()
        contacts.addAll(deviceContacts)

        val storedContacts = contactRepository.getContacts()

        contacts.forEachIndexed { index, contact ->
            run {
                contact.phone?.let {
                    parsePhone(it)?.let {
                        contact.prefix = it.first
                        contact.phone = it.second
                        contact.formattedPhone = phoneNumberService.format(it.first, it.second)
                        Timber.i("[ContactInteractor::getContacts]: Contact ${contact.name} (${contact.phone}) => (${it.first}) ${it.second} => ${contact.formattedPhone}")

                        // Stored phones are compared with the parsed number without its prefix.
                        // The first match replaces the device entry with one built from the stored
                        // contact plus this contact's formatted phone.
                        storedContacts.find { c -> c.phone == it.second }?.let { c ->
                            contacts[index] = PhoneContact(
                                c.id, c.name, c.photo, c.phone, c.prefix, null, true,
                                false, contact.formattedPhone
                            )
                            Timber.i("Acuéstate anda un rato ${contacts[index]}")
                        }
                    }
                }
            }
        }

        return contacts
    }

    private fun parsePhone(phone: String): Pair<String, String>? {
        return phoneNumberService.parse(phone)
    }

    interface GenericListener {
        fun onError(message: String)
        fun onNotReachable()
    }

    interface ContactListener : GenericListener {
        fun onSuccess(contacts: List<PhoneContact>)
    }

    fun getRemoteContacts(
        phoneContacts: List<PhoneContact>,
        contacts: List<PhoneContact>,
        listener: ContactListener
    ) {
        groupRepository.getContacts(contacts, { registeredContacts ->
            contactRepository.clearContacts()
            contactRepository.saveContacts(registeredContacts)

            val remoteContacts = getContacts(phoneContacts)
            listener.onSuccess(remoteContacts)

        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE)
                listener.onNotReachable()
            else
                listener.onError(message)
        })
    }

    private fun getRemoteContactBlock(contacts: List<PhoneContact>, listener: () -> Unit) {
        groupRepository.getContacts(contacts, { _contacts ->

        }, { _, _ ->

        })
    }
}
