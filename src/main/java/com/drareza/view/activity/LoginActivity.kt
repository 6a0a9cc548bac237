/*
 * Login screen acting as the passive view of a presenter. bindViews wires each click to a
 * LoginContract.IPresenter call, and the presenter answers by calling the IView methods here to
 * navigate, toggle password masking, or show alerts or a loader. onCreate must bind the views
 * before creating the presenter, since presenter.init() may call back into the view. The presenter
 * is built by hand with a UserInteractor assembled from Injection-provided repositories and
 * services. The only activity result handled is the forgotten-password reply, whose message is
 * shown as a success alert.
 */
package com.drareza.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.drareza.R
import com.drareza.contract.LoginContract
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.LoginPresenter
import com.drareza.service.Injection
import com.drareza.util.NoneTransformation
import com.drareza.util.Yaloader
import com.drareza.util.setTransparentStatusBar

import es.dalvavan.yalert.Yalert

class LoginActivity : AppCompatActivity(), LoginContract.IView {

    /**
     * Request code that ties the ForgottenActivity launch in navToForgotten to the check in
     * onActivityResult, so both must use this same value.
     */
    private val MISSING_PASSWORD_REQUEST = 1000
    lateinit var presenter: LoginContract.IPresenter
    lateinit var textLogin: TextView
    lateinit var textForgotten: TextView
    lateinit var buttonLogin: Button
    lateinit var editEmail: EditText
    lateinit var editPassword: EditText
    lateinit var buttonBack: LinearLayout
    lateinit var buttonTogglePassword: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setTransparentStatusBar()
        this.setContentView(R.layout.activity_login)
        // Views are bound first so every lateinit view field is set before presenter.init() runs
        // and possibly calls a view method such as hidePassword; the reverse order would throw
        // UninitializedPropertyAccessException.
        this.bindViews()
        this.instancePresenter()
    }

    private fun instancePresenter() {
        this.presenter = LoginPresenter(this,
            UserInteractor(Injection.injectPreferences(),
            Injection.injectUserRepository(),
            PushInteractor(Injection.injectNotificationPushService(),
                Injection.injectNotificationRepository(),
                Injection.injectPreferences()),
                Injection.injectCompatibilityRepository(),
                Injection.injectWebSocketService(),
                Injection.injectGroupRepository())
        )
        this.presenter.init()
    }

    private fun bindViews(){
        this.textLogin = this.findViewById(R.id.textLogin)
        this.textForgotten = this.findViewById(R.id.textForgotten)
        this.buttonLogin = this.findViewById(R.id.buttonLogin)
        this.editEmail = this.findViewById(R.id.editEmail)
        this.editPassword = this.findViewById(R.id.editPassword)
        this.buttonBack = this.findViewById(R.id.buttonBack)
        buttonTogglePassword = this.findViewById(R.id.buttonTogglePassword)

        // Both fields are read when the button is pressed, so the presenter receives the current,
        // untrimmed text; the activity does no validation itself.
        this.buttonLogin.setOnClickListener { this.presenter.onLoginClick(this.editEmail.text.toString(), this.editPassword.text.toString())}
        this.textForgotten.setOnClickListener { this.presenter.onForgottenClick()}
        this.buttonBack.setOnClickListener { this.presenter.onBackClick() }
        // The activity keeps no visibility flag; the presenter tracks the state and answers with
        // showPassword or hidePassword.
        this.buttonTogglePassword.setOnClickListener { this.presenter.onTogglePasswordVisibilityClick() }
    }

    override fun navToForgotten() {
        // Launched for a result so the reply comes back through onActivityResult under
        // MISSING_PASSWORD_REQUEST.
        this.startActivityForResult(Intent(this, ForgottenActivity::class.java), this.MISSING_PASSWORD_REQUEST)
    }

    override fun navToMain() {
        this.startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back from MainActivity does
        // not return here.
        this.finish()
    }

    override fun navToOnboarding() {
        val intent = Intent(this, OnboardingActivity::class.java)
        // CLEAR_TASK combined with NEW_TASK empties the whole task before onboarding starts, so
        // every earlier screen is dropped, not only this one.
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        this.startActivity(intent)
        this.finish()
    }

    override fun showLoginError(message: String) {
        Yalert.error(this)
            .setTitle(this.getString(R.string.alert_error))
            .setMessage(message)
            .show()
    }

    override fun showEmailError() {
        this.showWarning(this.getString(R.string.Fields_not_valid_mail))
    }

    override fun showPasswordError() {
        this.showWarning(this.getString(R.string.Fields_password_short))
    }

    override fun showEmailFillError() {
        this.showWarning(this.getString(R.string.Fields_fill_mail_field))
    }

    override fun showPasswordFillError() {
        this.showWarning(this.getString(R.string.Fields_fill_password_field))
    }

    override fun navToEditProfile() {
        this.startActivity(Intent(this, EditProfileActivity::class.java))
        this.finish()
    }

    override fun navBack() {
        this.finish()
        // Called right after finish so the closing uses the slide-left animations instead of the
        // default transition.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    override fun hidePassword() {
        this.editPassword.transformationMethod = PasswordTransformationMethod()
    }

    override fun showPassword() {
        this.editPassword.transformationMethod = NoneTransformation()
    }

    private fun showWarning(message: String) {
        Yalert.create(this)
            .setBackgroundColor(R.color.alert_warning_color)
            .setTextColor(R.color.alert_warning_text_color)
            .setTitle(this.getString(R.string.alert_warning))
            .setMessage(message)
            .show()
    }

    override fun hideProgress() {
        Yaloader.hide(this)
    }

    override fun showProgress() {
        Yaloader.show(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply to the forgotten-password request counts; a null intent or a
        // missing "message" extra shows nothing.
        if(requestCode == this.MISSING_PASSWORD_REQUEST && resultCode == Activity.RESULT_OK){
            data?.getStringExtra("message")?.let{
                this.showSuccess(it)
            }
        }
    }

    private fun showSuccess(message: String) {
        Yalert.success(this)
            .setMessage(message)
            .show()
    }
}
