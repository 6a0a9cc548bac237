/*
 * Shows two contact fields for one step of profile editing, where a tap, not typing, drives each
 * field. A tap sends the field's index, 0 or 1, to the presenter taken from the host activity. The
 * presenter answers through fillContact or clearContact with the same index. A filled field shows
 * one end icon and a cleared field shows the search icon. onActivityCreated must run before any
 * tap, because each click listener reads presenter.
 */
package com.drareza.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.drareza.R
import com.drareza.contract.EditProfileContract
import com.drareza.view.activity.EditProfileActivity
import java.util.ArrayList

class EditProfileContactsFragment : Fragment() {

    var editProfileActivity: EditProfileActivity? = null
    lateinit var presenter: EditProfileContract.IPresenter

    /**
     * Filled in onCreateView; a second view creation refills it, so indices 0 and 1 point at the
     * current views.
     */
    var editContact: ArrayList<EditText> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.layout_profile_contacts, container, false)

        editContact.clear()
        editContact.add(view.findViewById(R.id.editContact1))
        editContact.add(view.findViewById(R.id.editContact2))

        // Each lambda captures its own i, so field 1 reports 0 and field 2 reports 1. The bound 2
        // matches the two fields added above.
        for (i in 0 until 2) editContact[i].setOnClickListener { presenter.onContactClick(i) }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A null activity gives null; a host of any other type makes the cast throw.
        editProfileActivity = (activity as EditProfileActivity?)

        if (editProfileActivity == null) return

        presenter = editProfileActivity!!.presenter

        // The presenter is told about the step only after presenter is set, so its callbacks can
        // reach this fragment.
        presenter.onContactsStepLoaded()
    }

    fun fillContact(name: String, contactId: Int) {
        // A "Quitar" (remove) icon marks a filled field; contactId must be 0 or 1 or the list access throws.
        editContact[contactId].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_remove, 0)
        editContact[contactId].setText(name)
    }

    /**
     * Reverses fillContact: it sets the search icon and empty text. It takes the same 0 or 1
     * index.
     */
    fun clearContact(contactId: Int) {
        editContact[contactId].setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.ic_search,
            0
        )
        editContact[contactId].setText("")
    }

    companion object {
        /**
         * Создать экземпляр фрагмента.
         * @return Экземпляр фрагмента.
         */
        fun createInstance(): EditProfileContactsFragment {
            val fragment = EditProfileContactsFragment()
            val arguments = Bundle()
            // No arguments are stored, so the bundle stays empty.
            fragment.arguments = arguments
            return fragment
        }
    }
}
