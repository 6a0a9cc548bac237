/*
 * Shows a code that WayletPresenter supplies. The screen stays on according to the app settings
 * and sits under a transparent status bar. Setup binds the views, creates the presenter and asks
 * it for the code at once. The presenter answers through showCode or through the error and warning
 * dialogs.
 */
package com.drareza.view.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drareza.R
import com.drareza.contract.WayletContract
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.presenter.WayletPresenter
import com.drareza.service.Injection
import com.drareza.util.keepScreenOn
import com.drareza.util.setTransparentStatusBar
import es.dalvavan.yalert.Yalert

class WayletActivity : AppCompatActivity(), WayletContract.IView {
    lateinit var presenter: WayletContract.IPresenter
    private lateinit var logo: ImageView
    private lateinit var buttonClose: ImageView
    private lateinit var code: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // keepScreenOn receives an AppSettingsInteractor built on the injected preferences, and
        // the setting is read from there.
        keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))
        setTransparentStatusBar()
        setContentView(R.layout.activity_waylet)
        bindViews()
        instancePresenter()
    }

    /** Presenter */
    private fun instancePresenter() {
        presenter = WayletPresenter(this)
        // The code is requested as soon as the views exist, since showCode writes into the bound
        // TextView.
        presenter.requestCode()
    }

    /** Bind */
    private fun bindViews() {
        logo = findViewById(R.id.logo)
        buttonClose = findViewById(R.id.buttonClose)
        // The close button finishes directly, bypassing the presenter and the slide transition
        // that navBack uses.
        buttonClose.setOnClickListener {
            finish()
        }
        code = findViewById(R.id.code)
    }

    /** IView */
    override fun navBack() {
        finish()
        // Called after finish, this selects the left-to-right animation for leaving the screen.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    override fun showError(error: String) {
        Yalert.error(this)
                .setTitle(this.getString(R.string.alert_error))
                .setMessage(error)
                .show()
    }

    override fun showNotReachableError() {
        // The unreachable case reuses the error dialog with the fixed no-internet text.
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showWarning(msg: String) {
        Yalert.warning(this)
                .setTitle(this.getString(R.string.alert_warning))
                .setMessage(msg)
                .show()
    }

    override fun showCode(code: String) {
        // this.code names the TextView field, which the String parameter of the same name shadows.
        this.code.text = code
    }
}
