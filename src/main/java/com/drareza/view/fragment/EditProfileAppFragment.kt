/*
 * Shows two app-setting switches for one step of profile editing and links them to a presenter
 * that the host activity owns. onCreateView inflates the layout and sends each switch change to
 * the presenter. onActivityCreated then takes that presenter from the activity and reports the
 * step as loaded, so the presenter can push stored values back through showAppSettings. The switch
 * listeners read presenter only when a switch changes.
 */
package com.drareza.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.drareza.R
import com.drareza.contract.EditProfileContract
import com.drareza.view.activity.EditProfileActivity

class EditProfileAppFragment : Fragment() {

    var editProfileActivity: EditProfileActivity? = null
    lateinit var presenter: EditProfileContract.IPresenter

    lateinit var switchNotificationsEnabled: Switch
    lateinit var switchScreenOnEnabled: Switch

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.layout_profile_app, container, false)

        switchNotificationsEnabled = view.findViewById(R.id.switchNotificationsEnabled)
        switchScreenOnEnabled = view.findViewById(R.id.switchScreenOnEnabled)

        switchNotificationsEnabled.setOnCheckedChangeListener { _, isChecked -> presenter.onNotificationsEnabledChanged(isChecked) }
        switchScreenOnEnabled.setOnCheckedChangeListener { _, isChecked -> presenter.onScreenOnEnabledChanged(isChecked) }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A null activity gives null here; a host of any other type makes the cast throw.
        editProfileActivity = (activity as EditProfileActivity?)

        // When this returns early, presenter is never assigned.
        if (editProfileActivity == null) return

        presenter = editProfileActivity!!.presenter

        // This call comes after the assignment above, so the presenter can call back into this
        // fragment.
        presenter.onAppSettingsStepLoaded()
    }

    fun showAppSettings(notificationsEnabled: Boolean, screenOnEnabled: Boolean) {
        // Setting isChecked to a different value fires the listener from onCreateView, so the
        // presenter also gets a change callback for it.
        switchNotificationsEnabled.isChecked = notificationsEnabled
        switchScreenOnEnabled.isChecked = screenOnEnabled
    }

    companion object {
        /**
         * Создать экземпляр фрагмента.
         * @return Экземпляр фрагмента.
         */
        fun createInstance(): EditProfileAppFragment {
            val fragment = EditProfileAppFragment()
            val arguments = Bundle()
            // The arguments bundle is always empty.
            fragment.arguments = arguments
            return fragment
        }
    }
}
