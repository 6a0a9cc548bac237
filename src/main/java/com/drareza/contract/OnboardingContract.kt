/*
 * Runs the onboarding pager: the presenter gets swipe indices, old and new, and next-page
 * requests, and the view updates the step indicator or moves on.
 */
package com.drareza.contract

interface OnboardingContract {
    interface IView {
        fun showPageIndicator(step: Int)
        fun navToNextOnboardingPage()
        fun navToMain()
    }

    interface IPresenter {
        fun init()
        fun onSwipePage(oldElementIndex: Int, newElementIndex: Int)
        fun onNextPage()
    }

}
