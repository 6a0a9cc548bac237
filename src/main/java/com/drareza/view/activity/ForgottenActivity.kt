/*
 * Runs the forgotten-password screen: the user types an email, and a presenter backed by a user
 * interactor assembled from injected services handles sending it. The widgets and click listeners
 * are bound first, and then the presenter is built and init is called. The listeners read the
 * presenter only on tap, when it is already set. The presenter reports back through warning,
 * error, progress and navigation callbacks, and a successful send returns a message to the caller.
 */
package com.drareza.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.drareza.R
import com.drareza.contract.ForgottenContract
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.ForgottenPresenter
import com.drareza.service.Injection
import com.drareza.util.Yaloader
import com.drareza.util.setTransparentStatusBar

import es.dalvavan.yalert.Yalert

class ForgottenActivity : AppCompatActivity(), ForgottenContract.IView {

    lateinit var presenter: ForgottenContract.IPresenter
    lateinit var editEmail: EditText
    lateinit var textForgottenInfo: TextView
    lateinit var textForgotten: TextView
    lateinit var buttonSend: Button
    lateinit var buttonBack: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        setContentView(R.layout.activity_forgotten)
        bindViews()
        instancePresenter()
    }

    private fun instancePresenter(){
        // The user interactor needs preferences, the user, compatibility and group repositories, a
        // web-socket service, and a push interactor with its own notification service, repository
        // and preferences.
        presenter = ForgottenPresenter(this, UserInteractor(Injection.injectPreferences(), Injection.injectUserRepository(), PushInteractor(Injection.injectNotificationPushService(), Injection.injectNotificationRepository(), Injection.injectPreferences()), Injection.injectCompatibilityRepository(), Injection.injectWebSocketService(), Injection.injectGroupRepository()))
        presenter.init()
    }

    private fun bindViews(){
        textForgottenInfo = findViewById(R.id.textForgottenInfo)
        textForgotten = findViewById(R.id.textForgotten)
        buttonSend = findViewById(R.id.buttonSend)
        editEmail = findViewById(R.id.editEmail)
        buttonBack = findViewById(R.id.buttonBack)

        // The field text is passed exactly as typed, with no trimming or validation in the view.
        buttonSend.setOnClickListener{ presenter.onSendClick(editEmail.text.toString()) }
        buttonBack.setOnClickListener{ presenter.onBackClick() }
    }

    override fun navBack(){
        // Finishing without setResult leaves the caller with the default RESULT_CANCELED and no
        // message.
        finish()
    }

    override fun showEmailSentMessage(){
        var intent = Intent()
        // The localized confirmation goes back in the message extra with RESULT_OK, so the screen
        // that opened this one receives it once this screen closes.
        intent.putExtra("message", getString(R.string.MissingPasswordVC_mail_sent))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun showError(message: String){
        Yalert.error(this).setTitle(getString(R.string.alert_error)).setMessage(message).show()
    }

    private fun showWarning(message: String){
        // Warnings use the generic alert with warning background and text colours, while showError
        // uses the library's error style with an error title.
        Yalert.create(this).setBackgroundColor(R.color.alert_warning_color).setTextColor(R.color.alert_warning_text_color)
            .setTitle(getString(R.string.alert_warning)).setMessage(message).show()
    }

    override fun showNoFilledEmail(){
        showWarning(getString(R.string.Fields_fill_mail_field))
    }

    override fun showNotValidEmail(){
        showWarning(getString(R.string.Fields_not_valid_mail))
    }

    override fun showNotReachableError(){
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun hideProgress() {
        // Both progress callbacks go through Yaloader with this activity as the host.
        Yaloader.hide(this)
    }

    override fun showProgress() {
        Yaloader.show(this)
    }
}
