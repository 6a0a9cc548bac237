package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.OnboardingContract
import com.drareza.service.IPreferencesService
import timber.log.Timber

/**
 * Clase implementadora de la interfaz `IPresenter` que constituye el control de la vista
 * de onboarding inicial explicativo del uso de la aplicación.
 *
 * @constructor Crea un presenter para el control de la vista de onboarding
 * @param view La interface de la vista de onboarding
 * @param preferencesService Interface de preferencias para guardar la inicialización
 */
class OnboardingPresenter(private val view: OnboardingContract.IView,
                          private val preferencesService: IPreferencesService) : OnboardingContract.IPresenter {

    private var currentPage = 0
    private val MAX_ONBOARDING_PAGES = 4

    override fun init() {
        Timber.d("Initializing OnboardingPresenter")

        currentPage = 0
        // The onboarding flag is saved as soon as onboarding starts, not when it finishes.
        preferencesService.putBoolean(Constant.PREFERENCE_ONBOARDING, true)
    }

    override fun onSwipePage(oldElementIndex: Int, newElementIndex: Int) {
        // Only a move of exactly one page forward counts as forward; any other change, including a
        // jump or no change, is treated as a step back.
        if (oldElementIndex == newElementIndex - 1)
            onSwipeToNextPage()
        else
            onSwipeToBackPage()
    }

    override fun onNextPage() {
        // onNextPage does not change currentPage; it only decides between the last page and the
        // next one.
        if (currentPage == MAX_ONBOARDING_PAGES - 1)
            view.navToMain()
        else
            view.navToNextOnboardingPage()
    }

    /**
     * Método para mostrar barrido de onboarding en sentido progresivo.
     * Al pasar de la última página se da acceso a la ventana principal de la app.
     */
    fun onSwipeToNextPage() {
        Timber.i("[OnboardingPresenter::onSwipeToNextPage]: step = $currentPage")
        // Pre-increment: with four pages, leaving index 3 makes currentPage 4 and opens the main
        // screen instead of a fifth page.
        if (++currentPage == MAX_ONBOARDING_PAGES) {
            view.navToMain()
        } else {
            view.showPageIndicator(currentPage)
        }
    }

    /**
     * Método para mostrar barrido de onboarding en sentido regresivo.
     * Se vuelve al paso previo del mostrado, sin bajar de la primera página.
     */
    fun onSwipeToBackPage() {
        Timber.i("[OnboardingPresenter::onSwipeToBackPage]: step = $currentPage")
        // Pre-decrement, then clamped so swiping back on the first page stays at 0.
        if (--currentPage < 0) {
            currentPage = 0
        }
        view.showPageIndicator(currentPage)
    }

}
