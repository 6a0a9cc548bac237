/*
 * Sign-up screen that reads an email, a password, a repeated password and a privacy-policy
 * checkbox, and passes every tap to a RegisterContract presenter. The presenter does the checking
 * and answers through this class's view methods: warnings and errors, a progress loader, the
 * policy web dialog, password masking, or navigation. onCreate inflates the layout, binds the
 * fields, then builds and initialises the presenter, so presenter.init() can call back into views
 * that are already bound.
 */
package com.drareza.view.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.drareza.R
import com.drareza.contract.RegisterContract
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.RegisterPresenter
import com.drareza.service.Injection
import com.drareza.util.NoneTransformation
import com.drareza.util.Yaloader
import com.drareza.util.setTransparentStatusBar
import com.drareza.view.dialog.DialogWebview

import es.dalvavan.yalert.Yalert

class RegisterActivity : AppCompatActivity(), RegisterContract.IView {

    lateinit var editEmail: EditText
    lateinit var editPassword: EditText
    lateinit var editRepeatPassword: EditText

    lateinit var textRegister: TextView
    lateinit var checkPrivacyPolicy: CheckBox

    lateinit var buttonRegister: Button
    lateinit var buttonInfo: ImageView
    lateinit var buttonBack: LinearLayout
    lateinit var buttonTogglePassword: View

    /**
     * Holds the most recently shown policy dialog so hidePrivacyPolicy can dismiss it. It stays
     * null until the first showPrivacyPolicy, and until then dismissing does nothing.
     */
    private var policyDialog: Dialog? = null
    private var showingPassword = false

    lateinit var presenter: RegisterContract.IPresenter

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        setContentView(R.layout.activity_register)
        // findViewById only finds views once setContentView has inflated the layout. Binding also
        // has to come before instancePresenter, because init() may call view methods that use
        // these lateinit fields.
        bindViews()
        instancePresenter()

    }

    /**
     * The presenter gets this activity as its view and a UserInteractor wired from Injection, with
     * a PushInteractor nested inside it. Each dependency comes from its own Injection call.
     */
    private fun instancePresenter() {
        presenter = RegisterPresenter(
            this,
            UserInteractor(
                Injection.injectPreferences(),
                Injection.injectUserRepository(),
                PushInteractor(
                    Injection.injectNotificationPushService(),
                    Injection.injectNotificationRepository(), Injection.injectPreferences()
                ),
                Injection.injectCompatibilityRepository(),
                Injection.injectWebSocketService(),
                Injection.injectGroupRepository()
            )
        )

        presenter.init()

    }

    private fun bindViews() {
        editEmail = findViewById(R.id.editEmail)
        editPassword = findViewById(R.id.editPassword)
        editRepeatPassword = findViewById(R.id.editRepeatPassword)

        textRegister = findViewById(R.id.textRegister)
        checkPrivacyPolicy = findViewById(R.id.checkPrivacyPolicy)

        buttonRegister = findViewById(R.id.buttonRegister)
        buttonInfo = findViewById(R.id.buttonInfo)
        buttonBack =  findViewById(R.id.buttonBack)
        buttonTogglePassword =  findViewById(R.id.buttonTogglePassword)

        // The text fields and the checkbox are read when the tap happens, not when the listener is
        // set. The presenter then picks which show* warning, if any, to call.
        buttonRegister.setOnClickListener {
            presenter.onRegisterClick(
                editEmail.text.toString(),
                editPassword.text.toString(),
                editRepeatPassword.text.toString(),
                checkPrivacyPolicy.isChecked
            )
        }

        buttonInfo.setOnClickListener {
            presenter.onPolicyPrivacyInfoClick()
        }

        buttonBack.setOnClickListener {
            presenter.onBackClick()
        }

        buttonTogglePassword.setOnClickListener {
            presenter.onTogglePasswordVisibilityClick()
        }
    }

    /**
     * Warnings use Yalert.create with the warning colours, while showError uses Yalert.error. Both
     * reuse the same alert_warning title.
     */
    private fun showWarning(message: String) {
        Yalert.create(this)
            .setBackgroundColor(R.color.alert_warning_color)
            .setTextColor(R.color.alert_warning_text_color)
            .setTitle(getString(R.string.alert_warning))
            .setMessage(message)
            .show()
    }

    override fun showError(message: String) {
        Yalert.error(this)
            .setTitle(getString(R.string.alert_warning))
            .setMessage(message)
            .show()
    }

    override fun navToEditProfile() {
        startActivity(Intent(this, EditProfileActivity::class.java))
        // finish() removes this screen, so Back from the profile screen does not return to
        // registration.
        finish()
    }

    override fun showEmailError() {
        showWarning(getString(R.string.Fields_not_valid_mail))
    }

    override fun showEmailFillError() {
        showWarning(getString(R.string.Fields_fill_mail_field))
    }

    override fun showNotSamePasswords() {
        showWarning(getString(R.string.Fields_password_not_match))
    }

    override fun showPasswordError() {
        showWarning(getString(R.string.Fields_password_short))
    }

    override fun showPasswordFillError() {
        showWarning(getString(R.string.Fields_fill_password_field))
    }

    override fun showPrivacyPolicyNotAccepted() {
        showWarning(getString(R.string.RegisterVC_policy_need))
    }

    override fun showConnectionError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun navBack() {
        finish()
        // Called after finish() so the slide-out-right animation plays as this screen closes.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun hidePrivacyPolicy() {
        policyDialog?.dismiss()
    }

    /**
     * Each call builds a new DialogWebview and overwrites the field, so hidePrivacyPolicy
     * dismisses only the latest one.
     */
    override fun showPrivacyPolicy() {
        policyDialog = DialogWebview(
            this,
            getString(R.string.url_policy)
        )
        policyDialog!!.show()
    }

    override fun hidePassword() {
        // Only the first password field switches between masked and plain text. The repeat field
        // keeps its own setting.
        editPassword.transformationMethod = PasswordTransformationMethod()
    }

    override fun showPassword() {
        editPassword.transformationMethod = NoneTransformation()
    }

    override fun hideProgress() {
        Yaloader.hide(this)
    }

    override fun showProgress() {
        Yaloader.show(this)
    }

}
