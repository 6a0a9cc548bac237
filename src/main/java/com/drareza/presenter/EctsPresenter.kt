/*
 * Connects the countdown dialog shown after a possible accident to the accident interactor. `init`
 * either starts a fresh accident flow with this presenter as both completion and countdown
 * listener, or re-attaches itself and the cached user to the shared `AccidentInteractor.Instance`.
 * Call and cancel clicks block the view and end the countdown, passing false for call and true for
 * cancel. The result callbacks then unblock the view or close the dialog.
 */
package com.drareza.presenter

import com.drareza.contract.EctsContract
import com.drareza.model.entity.User
import com.drareza.model.interactor.AccidentInteractor
import com.drareza.model.interactor.UserInteractor
import timber.log.Timber

class EctsPresenter(private val view: EctsContract.IView, private val accidentInteractor: AccidentInteractor)
    :
    EctsContract.IPresenter,
    AccidentInteractor.AccidentCompleteListener,
    AccidentInteractor.CountdownListener {

    var user: User? = null

    override fun init(restartTimer: Boolean) {
        // Read from the cache on each `init` and may be null, in which case the health text stays
        // empty.
        user = UserInteractor.Cache.user
        if(restartTimer) {
            accidentInteractor.onAccident(this, this)
        }
        else {
            AccidentInteractor.Instance.user = user
            AccidentInteractor.Instance.accidentCompleteListener = this
            AccidentInteractor.Instance.countdownListener = this
        }
    }

    override fun onCallClick() {
        Timber.i("[EctsPresenter::onCallClick]")
        view.blockView()
        accidentInteractor.onCountdown(false)
    }

    override fun onCancelClick() {
        Timber.i("[EctsPresenter::onCancelClick]")
        view.blockView()
        accidentInteractor.onCountdown(true)
    }

    override fun onCountdownStep(countdown: Int) {
        view.updateCountdown(countdown)
    }

    override fun onMessageError(code: Int, message: String) {
        Timber.i("[EctsPresenter::onMessageError]: Code = $code; Message = $message")
        // Here, as in `onNotReachable`, the dialog closes without `unblockView`.
        view.closeDialog()
    }

    override fun onPossibleAccidentSent() {
        view.unblockView()
        view.closeDialog()
    }

    override fun onAccidentSent() {
        Timber.i("[EctsPresenter::onAccidentSent]")
        view.unblockView()
        var health = ""
        // Joins both health fields, e.g. "A" and "B" give "A\nB"; with only the second field set
        // the text starts with a line break.
        user?.run {
            if (healthInfo1.isNotEmpty())
                health = healthInfo1
            if (healthInfo2.isNotEmpty())
                health += "\n$healthInfo2"
        }
        view.showAccidentView(health)
    }

    override fun onNotReachable() {
        Timber.i("[EctsPresenter::onNotReachable]")
        view.closeDialog()
    }
}
