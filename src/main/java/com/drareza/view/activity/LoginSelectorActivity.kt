/*
 * Entry choice screen where tapping the login or register area notifies the
 * LoginSelectorPresenter, which then calls navToLogin or navToRegister here to open the matching
 * activity. Views are bound before the presenter is created and initialised, so presenter.init()
 * finds all view fields set.
 */
package com.drareza.view.activity

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.drareza.R
import com.drareza.contract.LoginSelectorContract
import com.drareza.presenter.LoginSelectorPresenter
import com.drareza.util.setTransparentStatusBar

class LoginSelectorActivity : AppCompatActivity(), LoginSelectorContract.IView {

    lateinit var layoutLogin: RelativeLayout
    lateinit var layoutRegister: RelativeLayout
    lateinit var textLogin: TextView
    lateinit var textRegister: TextView
    lateinit var presenter: LoginSelectorContract.IPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setTransparentStatusBar()
        this.setContentView(R.layout.activity_loginselector)
        this.bindViews()
        this.instancePresenter()
    }

    private fun instancePresenter() {
        this.presenter = LoginSelectorPresenter(this)
        this.presenter.init()
    }

    private fun bindViews(){
        this.layoutLogin = this.findViewById(R.id.layoutLogin)
        this.layoutRegister = this.findViewById(R.id.layoutRegister)
        this.textLogin = this.findViewById(R.id.textLogin)
        this.textRegister = this.findViewById(R.id.textRegister)
        // Listeners reach the presenter only when tapped, so the presenter can still be assigned
        // after this method returns.
        this.layoutLogin.setOnClickListener{ this.presenter.onLoginClick() }
        this.layoutRegister.setOnClickListener { this.presenter.onRegisterClick() }
    }

    override fun navToLogin() {
        this.startActivity(Intent(this, LoginActivity::class.java))
        // This screen is not finished, so Back from the login or register screen returns here; the
        // two routes slide in opposite directions.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun navToRegister() {
        this.startActivity(Intent(this, RegisterActivity::class.java))
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }
}
