/*
 * Runs a four-page onboarding carousel and leaves navigation decisions to a presenter. bindViews
 * builds the pages, adds the carousel fragment and forwards swipe and next-button events to the
 * presenter. The presenter answers through navToNextOnboardingPage, showPageIndicator and
 * navToMain. Back closes the screen without opening the main screen.
 */
package com.drareza.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.drareza.R
import com.drareza.contract.OnboardingContract
import com.drareza.presenter.OnboardingPresenter
import com.drareza.service.Injection
import com.drareza.util.setTransparentStatusBar
import com.ramotion.paperonboarding.PaperOnboardingFragment
import com.ramotion.paperonboarding.PaperOnboardingPage

import timber.log.Timber

class OnboardingActivity : AppCompatActivity(), OnboardingContract.IView {

    lateinit var presenter: OnboardingContract.IPresenter
    lateinit var stepIndicator: ImageView
    lateinit var onboardingContainer: FrameLayout
    lateinit var buttonNext : TextView

    /**
     * Nullable because it is set only in bindViews; later calls reach it through safe calls or
     * non-null assertions.
     */
    var onboardingFragment: PaperOnboardingFragment ? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        setContentView(R.layout.activity_onboarding)
        bindViews()
        // bindViews runs first so the views exist before init calls back into the view. Its
        // listeners read presenter only when they fire, after this call has set it.
        instancePresenter()
    }

    private fun instancePresenter() {
        presenter = OnboardingPresenter(this, Injection.injectPreferences())
        presenter.init()
    }

    private fun bindViews() {
        onboardingContainer = findViewById(R.id.onboardingContainer)
        stepIndicator = findViewById(R.id.stepIndicator)
        buttonNext = findViewById(R.id.buttonNext)
        // Pages
        val elements = ArrayList<PaperOnboardingPage>()
        // Each page gets a title, message, background, image, icon and two fonts. Four pages give
        // indices 0 to 3, which match the cases in showPageIndicator.
        elements.add(PaperOnboardingPage(getString(R.string.OnBoardingVC_title_1), getString(R.string.OnBoardingVC_message_1), R.drawable.onboarding_background_1, R.drawable.ic_onboarding_image_1, R.drawable.ic_search, R.font.ronnia_bolditalic, R.font.ronnia_regular))
        elements.add(PaperOnboardingPage(getString(R.string.OnBoardingVC_title_2), getString(R.string.OnBoardingVC_message_2), R.drawable.onboarding_background_2, R.drawable.ic_onboarding_image_2, R.drawable.ic_search, R.font.ronnia_bolditalic, R.font.ronnia_regular))
        elements.add(PaperOnboardingPage(getString(R.string.OnBoardingVC_title_3), getString(R.string.OnBoardingVC_message_3), R.drawable.onboarding_background_3, R.drawable.ic_onboarding_image_3, R.drawable.ic_search, R.font.ronnia_bolditalic, R.font.ronnia_regular))
        elements.add(PaperOnboardingPage(getString(R.string.OnBoardingVC_title_4), getString(R.string.OnBoardingVC_message_4), R.drawable.onboarding_background_4, R.drawable.ic_onboarding_image_4, R.drawable.ic_search, R.font.ronnia_bolditalic, R.font.ronnia_regular))

        onboardingFragment = PaperOnboardingFragment.newInstance(elements)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.onboardingContainer, onboardingFragment!!)
        // commit schedules the add rather than running it at once. The listener below is set on
        // the instance directly and does not wait for the transaction.
        transaction.commit()

        // Both the old and the new index are forwarded, so the presenter can tell the swipe
        // direction.
        onboardingFragment!!.setOnChangeListener { oldElementIndex, newElementIndex -> presenter.onSwipePage(oldElementIndex, newElementIndex) }

        buttonNext.setOnClickListener {
            presenter.onNextPage()
        }
    }

    override fun navToNextOnboardingPage() {
        // Does nothing if the fragment was never created.
        onboardingFragment?.next()
    }

    override fun showPageIndicator(step : Int) {
        Timber.i("[OnboardingActivity::showPageIndicator]: step = $step")
        // The "next" label is restored on every call and replaced only on the last step. For
        // example, going from step 3 back to step 2 turns the finish label back into next.
        buttonNext.text = getString(R.string.Common_siguiente)
        // A step outside 0 to 3 changes only the button text and leaves the indicator image as it
        // was.
        when(step) {
            0 -> {
                stepIndicator.setImageResource(R.drawable.onboarding_step_1)
            }
            1 -> {
                stepIndicator.setImageResource(R.drawable.onboarding_step_2)
            }
            2 -> {
                stepIndicator.setImageResource(R.drawable.onboarding_step_3)
            }
            3 -> {
                stepIndicator.setImageResource(R.drawable.onboarding_step_4)
                buttonNext.text = getString(R.string.Common_finalizar)
            }
        }
    }

    override fun navToMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes onboarding from the back stack, so back on the main screen does not
        // return here.
        finish()
    }

    /**
     * Back closes onboarding instead of paging back through the carousel.
     */
    override fun onBackPressed() {
        finish()
    }

}
