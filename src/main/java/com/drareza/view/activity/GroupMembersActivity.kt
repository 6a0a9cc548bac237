/*
 * Lets the user pick which phone contacts to add to a group: it shows the group's name, creation
 * date and picture, loads the device contacts into a searchable list, and hands the adapter's list
 * to the presenter when continue is pressed. The activity is the passive view of a presenter built
 * in onCreate, which decides when each view method runs. Contacts flow through
 * requestContactPermission, the system prompt or an explanation dialog,
 * onRequestPermissionsResult, then readContacts, which passes the list to
 * presenter.onContactsRead. showContacts then builds the adapter and enables search, and search
 * text goes back through the presenter to filter.
 */
package com.drareza.view.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.GroupMembersContract
import com.drareza.model.entity.Group
import com.drareza.model.entity.PhoneContact
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.ContactInteractor
import com.drareza.model.interactor.GroupInteractor
import com.drareza.presenter.GroupMembersPresenter
import com.drareza.service.Injection
import com.drareza.util.Dater
import com.drareza.util.Secure
import com.drareza.util.Yaloader
import com.drareza.util.keepScreenOn
import com.drareza.util.setTransparentStatusBar
import com.drareza.view.adapter.BaseAdapter
import com.drareza.view.adapter.GroupContactAdapter

import de.hdodenhof.circleimageview.CircleImageView

import es.dalvavan.yalert.Yalert

import java.util.ArrayList

class GroupMembersActivity : AppCompatActivity(), GroupMembersContract.IView {

    private lateinit var backButton: ImageView
    private lateinit var continueButton: TextView
    private lateinit var groupPicture: CircleImageView
    private lateinit var date: TextView
    private lateinit var groupName: TextView
    private lateinit var textSearch: EditText
    private lateinit var contactList: RecyclerView

    /**
     * Set only in showContacts, so reading it earlier throws, which is why the continue listener
     * checks isInitialized first; filter is reached through search, and search is enabled only
     * once this exists.
     */
    private lateinit var contactsAdapter: GroupContactAdapter

    lateinit var presenter: GroupMembersContract.IPresenter

    /**
     * bindViews runs before instancePresenter so that any view method the presenter calls during
     * init finds the views already bound, and the window flags are set before the layout is
     * inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))
        this.setTransparentStatusBar()

        setContentView(R.layout.activity_addgroupmembers)

        bindViews()

        instancePresenter()
    }

    private fun instancePresenter() {
        val contactInteractor = ContactInteractor(Injection.injectGroupRepository(), Injection.injectContactRepository(),
                Injection.injectPhoneNumberService())

        val deviceId = Secure.getDeviceId(this)
        // The device id from Secure is handed to the group interactor, while both interactors
        // share the group repository from Injection.
        val groupInteractor = GroupInteractor(deviceId, Injection.injectGroupRepository(), Injection.injectWebSocketService())

        presenter =
                GroupMembersPresenter(this, contactInteractor, groupInteractor)

        // Called only after the presenter field is assigned, since the click and text listeners
        // read this.presenter when they fire.
        presenter.init()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.backButton)
        continueButton = findViewById(R.id.continueButton)
        groupPicture = findViewById(R.id.groupPicture)
        date = findViewById(R.id.date)
        groupName = findViewById(R.id.groupName)
        textSearch = findViewById(R.id.textSearch)
        contactList = findViewById(R.id.contactList)

        backButton.setOnClickListener {
            presenter.onBackClick()
        }

        continueButton.setOnClickListener {
            // Before showContacts has created the adapter (contacts still loading, or permission
            // denied) no contact is ticked, so the presenter gets an empty list.
            presenter.onContinueClick(if (::contactsAdapter.isInitialized) contactsAdapter.items!! else ArrayList())
        }

        textSearch.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every change forwards the whole current text, not just the edited range, so the
            // presenter always sees the full query; a null sequence is ignored.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    presenter.onSearchTextChanged(it.toString())
                }
            }
        })

        // Search stays disabled until the contacts are loaded
        textSearch.isEnabled = false
    }

    /**
     * Only the first result is checked because exactly one permission is requested; an empty
     * result array, as from a cancelled request, notifies the presenter of neither grant nor
     * denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {
            Constant.REQUEST_PERMISSION_CONTACTS -> {
                if(grantResults.isNotEmpty()) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        presenter.onContactsPermissionGranted()
                    } else {
                        presenter.onContactsPermissionDenied()
                    }
                }
            }
        }
    }

    /**
     * Three outcomes: already granted reports straight to the presenter with no prompt; if a
     * rationale is due, the explanation dialog is shown first; otherwise the system prompt opens
     * and its answer arrives in onRequestPermissionsResult.
     */
    override fun requestContactPermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                showExplanation()
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_CONTACTS), Constant.REQUEST_PERMISSION_CONTACTS)
            }
        } else {
            presenter.onContactsPermissionGranted()
        }
    }

    /**
     * Runs one query over all contacts, then one phone query per contact, so the cost grows with
     * the contact count. A null cursor or zero rows still reaches the presenter, as an empty list.
     */
    override fun readContacts() {
        val phones = mutableListOf<PhoneContact>()

        val cr = contentResolver
        val cur: Cursor? = cr.query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                null,
                null,
                null
        )

        if(cur != null) {
            if (cur.count > 0) {
                while (cur.moveToNext()) {
                    val id = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts._ID))
                    val name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME))
                    val photo = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.PHOTO_URI))

                    // Only the first phone number of each contact is used
                    var number: String? = null
                    // The contact id is bound as a selection argument, so only that contact's
                    // phone rows come back; a contact with no phone row keeps a null number.
                    val pCur: Cursor? = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(id), null)
                    if (pCur != null) {
                        if (pCur.moveToNext()) {
                            number = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER))

                        }
                        pCur.close()
                    }

                    // Every contact is added, even one without a number, and each starts unticked
                    // and outside the group.
                    phones.add(PhoneContact(id.toInt(), name, photo, number, isSelected = false, inGroup = false))
                }
            }
            // Closed only when the query returned a cursor; the inner phone cursor is likewise
            // closed each iteration.
            cur.close()
        }
        presenter.onContactsRead(phones)
    }

    /**
     * Accepting re-issues the same permission request; Cancel just dismisses, so the presenter
     * hears of neither grant nor denial.
     */
    private fun showExplanation() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage(getString(R.string.EditProfileView2_contact_permission))
        alertDialogBuilder.setPositiveButton(getString(R.string.Common_aceptar),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        ActivityCompat.requestPermissions(this@GroupMembersActivity,
                                arrayOf(Manifest.permission.READ_CONTACTS),
                                Constant.REQUEST_PERMISSION_CONTACTS)
                    }
                })

        alertDialogBuilder.setNegativeButton(getString(R.string.Common_cancelar), null)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * The contacts are copied into a new ArrayList for the adapter, and each call replaces the
     * adapter, so any ticks made in an earlier list are not carried over.
     */
    override fun showContacts(contacts: List<PhoneContact>) {
        val items = ArrayList<PhoneContact>()
        items.addAll(contacts)

        contactsAdapter = GroupContactAdapter(this,  items, object : BaseAdapter.OnClickListener<PhoneContact> {
            override fun onClick(element: PhoneContact) {

            }
        })

        contactList.adapter = contactsAdapter

        textSearch.isEnabled = true
    }

    override fun showGroup(group: Group) {
        groupName.text = group.name
        if(group.date != null) {
            // The creation date is formatted with the localized months array and put into the
            // GroupsVC_created_at template; a group with no date hides the date row.
            date.text = String.format(getString(R.string.GroupsVC_created_at), Dater.humanFormat(group.date!!, resources.getStringArray(R.array.months)))
        } else {
            date.visibility = View.GONE
        }
        // A server image wins: its URL is the config_resources string plus the image path. The
        // local image is used only when there is no server image, and with neither the picture
        // keeps its layout default.
        if(group.image != null) {
            Glide.with(this)
                    .load(getString(R.string.config_resources) + group.image!!)
                    .placeholder(R.drawable.ic_group_placeholder)
                    .into(groupPicture)

        } else if(group.localImage != null) {
            Glide.with(this)
                    .load(group.localImage)
                    .placeholder(R.drawable.ic_group_placeholder)
                    .into(groupPicture)
        }
    }

    override fun navBack() {
        finish()
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    /**
     * Unlike navBack, this returns RESULT_OK with "reload" set to true, so the calling screen can
     * tell that the group changed; both play the same slide-out animation after finish.
     */
    override fun navBackReload() {
        val intent = Intent()
        intent.putExtra("reload", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    override fun filter(text: String) {
        // Hands the text to the adapter's Filter, which may be null, in which case nothing is
        // filtered.
        contactsAdapter.filter?.filter(text)
    }

    override fun showError(message: String) {
        // Shared by the network error below, so every error alert has the same title.
        Yalert.error(this).setTitle(getString(R.string.alert_error)).setMessage(message).show()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    /**
     * Uses the warning style with its own colours; the message asks for at least one member.
     */
    override fun showMembersEmptyWarning() {
        Yalert.warning(this)
                .setBackgroundColor(R.color.alert_warning_color)
                .setTextColor(R.color.alert_warning_text_color)
                .setTitle(getString(R.string.alert_warning))
                .setMessage(getString(R.string.GroupsVC_at_least_member))
                .show()
    }

    override fun hideProgress() {
        Yaloader.hide(this)
    }

    override fun showProgress() {
        Yaloader.show(this)
    }
}
