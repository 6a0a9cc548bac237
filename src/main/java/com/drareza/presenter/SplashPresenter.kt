package com.drareza.presenter

import com.drareza.contract.SplashContract
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.INetworkService
import timber.log.Timber

/**
 * Decides the first screen from the user load result, and waits for the network when the server
 * cannot be reached.
 */
class SplashPresenter(private val view: SplashContract.IView,
                      private val userInteractor: UserInteractor,
                      private val networkService: INetworkService) : SplashContract.IPresenter,
                                                                            UserInteractor.OnGetUserListener,
                                                                            INetworkService.OnNetworkChangeListener {

    override fun destroy() {
        networkService.stop()
    }

    override fun init() {
        Timber.d("Initializing SplashPresenter")

        userInteractor.getUser(this)
    }

    /**
     * Not retried at once: like the offline path, the load is tried again when the network
     * service reports the network.
     */
    override fun onError(message: String) {
        view.showError(message)

        networkService.start(this)
    }

    override fun onSuccess(mustShowOnboarding: Boolean) {
        if (mustShowOnboarding) {
            view.navToOnboarding()
        } else {
            view.navToMainActivity()
        }
    }

    override fun onTokenNotFound() {
        view.navToLoginSelector()
    }

    override fun onProfileNotCompleted() {
        view.navToEditProfile()
    }

    /**
     * The network listener is started here and in onError, and stopped either on reconnect or in
     * destroy.
     */
    override fun onNotReachable() {
        view.showNoConnectionError()

        networkService.start(this)
    }

    override fun onNetworkChange(status: Boolean) {
        if (status) {
            // The listener is stopped before retrying, so a later change does not start a second
            // load.
            networkService.stop()

            view.hideNoConnectionError()

            init()
        } else {
            view.showNoConnectionError()
        }
    }
}
