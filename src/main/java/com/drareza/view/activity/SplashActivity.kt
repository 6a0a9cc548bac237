/*
 * A full-screen splash screen that builds a SplashPresenter and then acts as its view. The
 * presenter gets a UserInteractor, which holds a PushInteractor, along with a network service. It
 * decides which screen opens next and whether the no-connection text is shown. Views are bound
 * before the presenter is created, so any callback from init finds textNoConnection already set.
 * On destroy, teardown is handed to the presenter first.
 */
package com.drareza.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drareza.R
import com.drareza.contract.SplashContract
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.SplashPresenter
import com.drareza.service.Injection
import es.dalvavan.yalert.Yalert

class SplashActivity : AppCompatActivity(), SplashContract.IView {
    lateinit var presenter: SplashContract.IPresenter
    lateinit var imageIcon: ImageView
    lateinit var textSplash: TextView
    lateinit var textNoConnection: TextView

    override fun onDestroy() {
        // presenter is lateinit, so this relies on onCreate having reached instancePresenter;
        // otherwise the read throws.
        presenter.destroy()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash)
        bindViews()
        instancePresenter()
    }

    /** Presenter */
    private fun instancePresenter() {
        // This wires the whole dependency graph by hand from Injection: the preferences are
        // requested twice, once for UserInteractor and once for the nested PushInteractor.
        presenter = SplashPresenter(
                this,
                UserInteractor(Injection.injectPreferences(), Injection.injectUserRepository(),
                        PushInteractor(
                                Injection.injectNotificationPushService(),
                                Injection.injectNotificationRepository(),
                                Injection.injectPreferences()
                        ), Injection.injectCompatibilityRepository(), Injection.injectWebSocketService(), Injection.injectGroupRepository()
                ),
                Injection.injectNetworkService())
        // init runs only after the field is assigned, so view callbacks that reach back through
        // presenter find it set.
        presenter.init()
    }

    /** Bind */
    private fun bindViews() {
        imageIcon = findViewById(R.id.imageIcon)
        textSplash = findViewById(R.id.textSplash)
        textNoConnection = findViewById(R.id.textNoConnection)
    }

    /** IView */
    override fun showError(message: String) {
        // Shows the message in a Yalert error dialog under the common error title.
        Yalert.error(this)
                .setTitle(this.getString(R.string.Common_error))
                .setMessage(message)
                .show()
    }

    override fun navToOnboarding() {
        startActivity(Intent(this, OnboardingActivity::class.java))
    }

    /**
     * Only this route finishes the splash. The other routes leave it on the back stack, so Back
     * returns to it.
     */
    override fun navToLoginSelector() {
        startActivity(Intent(this, LoginSelectorActivity::class.java))
        finish()
    }

    override fun navToEditProfile() {
        startActivity(Intent(this, EditProfileActivity::class.java))
    }

    override fun navToMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    override fun showNoConnectionError() {
        textNoConnection.visibility = View.VISIBLE
    }

    override fun hideNoConnectionError() {
        textNoConnection.visibility = View.GONE
    }
}
