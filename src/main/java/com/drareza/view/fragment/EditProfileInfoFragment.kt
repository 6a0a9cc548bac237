package com.drareza.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.drareza.R
import com.drareza.contract.EditProfileContract
import com.drareza.util.textWatcher
import com.drareza.view.activity.EditProfileActivity

/**
 * Last step of the profile editor: two free health texts forwarded to the activity's presenter.
 */
class EditProfileInfoFragment : Fragment() {

    var editProfileActivity: EditProfileActivity? = null
    lateinit var presenter: EditProfileContract.IPresenter

    lateinit var editHealthInfo1: EditText
    lateinit var editHealthInfo2: EditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.layout_profile_info, container, false)

        editHealthInfo1 = view.findViewById(R.id.editHealthInfo1)
        editHealthInfo2 = view.findViewById(R.id.editHealthInfo2)

        // Listeners read presenter lazily; the texts are only set once onActivityCreated has
        // assigned it.
        editHealthInfo1.addTextChangedListener(textWatcher { presenter.onHealthInfo1Changed(it) })
        editHealthInfo2.addTextChangedListener(textWatcher { presenter.onHealthInfo2Changed(it) })

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A host other than EditProfileActivity makes this cast throw; only a missing activity
        // reaches the return below.
        editProfileActivity = (activity as EditProfileActivity?)

        // Without an activity the presenter stays unset, so showHealthInfo does nothing.
        if (editProfileActivity == null) return

        presenter = editProfileActivity!!.presenter

        // The presenter answers with showHealthInfo, now that the fields exist.
        presenter.onInfoStepLoaded()
    }

    /**
     * The activity also calls this before the step is ready (setText would reach the unset
     * presenter); the presenter repeats it from onInfoStepLoaded.
     */
    fun showHealthInfo(healthInfo1: String, healthInfo2: String) {
        if (!this::presenter.isInitialized) return
        editHealthInfo1.setText(healthInfo1)
        editHealthInfo2.setText(healthInfo2)
    }
}
