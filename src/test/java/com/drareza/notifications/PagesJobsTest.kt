/*
 * Drives the web-page and feedback features through Robolectric. Each test signs up or launches a
 * screen with TestHost and taps real views. It then checks the shadowed WebView, the started
 * intents, or the JSON store kept by TestHost's local server. Pushes.reset runs before every test,
 * so the server is running and the shared notification state is empty. Asynchronous UI is awaited
 * with TestHost.waitUntil, which polls a condition. The exception is where a test pauses briefly
 * to show that nothing changed.
 */
package com.drareza.notifications

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.R
import com.drareza.TestHost
import com.drareza.features.feedback.view.FeedbackSheet
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.RegisterActivity
import com.drareza.view.activity.WebActivity
import com.drareza.view.fragment.WebviewSheetFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 57 (FAQ, shop, terms, privacy and other web pages) and 55 (app feedback, from the Menu). */
@RunWith(RobolectricTestRunner::class)
class PagesJobsTest {

    /**
     * Besides clearing the push caches, Pushes.reset starts TestHost's server, which the sign-ups
     * and store lookups below depend on.
     */
    @Before
    fun reset() = Pushes.reset()

    @Test
    fun menuOpensFaqInASheetAndTheShopInTheBrowser() {
        Accounts.signUp()
        val main = TestHost.launch(MainActivity::class.java)
        // Selecting the configuration item switches to the Menu tab. Its fragment arrives
        // asynchronously, so the FAQ button is awaited before it is clicked.
        main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.configuration
        assertTrue(TestHost.waitUntil { main.findViewById<View>(R.id.buttonFaqs) != null })

        main.findViewById<View>(R.id.buttonFaqs).performClick()
        // The sheet is in the fragment manager before its view exists, so the wait checks for a
        // created view, not just for the fragment.
        assertTrue(TestHost.waitUntil { main.supportFragmentManager.fragments.any { it is WebviewSheetFragment && it.view != null } })
        val sheet = main.supportFragmentManager.fragments.first { it is WebviewSheetFragment } as WebviewSheetFragment
        val webview = sheet.requireView().findViewById<WebView>(R.id.webview)
        val progress = sheet.requireView().findViewById<View>(R.id.progress)
        // The WebView shadow records the last URL passed to loadUrl; no page is fetched.
        assertEquals(main.getString(R.string.url_faq), shadowOf(webview).lastLoadedUrl)
        assertEquals(View.VISIBLE, progress.visibility)
        // The sheet's WebViewClient is called directly in place of a real page load. The progress
        // view stays visible until onPageFinished and then becomes INVISIBLE, whereas WebActivity
        // uses GONE.
        val client = shadowOf(webview).webViewClient
        client.onPageFinished(webview, main.getString(R.string.url_faq))
        assertEquals(View.INVISIBLE, progress.visibility)
        // An app link inside a page goes back into the app; others stay in the page
        assertTrue(client.shouldOverrideUrlLoading(webview, "drareza://open?type=group_link&resource=x"))
        // A true return means the client took the app link. It is started again as an intent with
        // the same data string, which the shadow's queue of started activities exposes.
        assertEquals("drareza://open?type=group_link&resource=x", shadowOf(main).nextStartedActivity.dataString)
        // An ordinary web link returns false, so the WebView goes on loading it itself.
        assertTrue(!client.shouldOverrideUrlLoading(webview, "http://localhost:3210/pages/other"))
        sheet.requireView().findViewById<View>(R.id.close).performClick()
        // The close button removes the sheet, and its view is null once the fragment is destroyed.
        assertTrue(TestHost.waitUntil { sheet.view == null })

        main.findViewById<View>(R.id.buttonShop).performClick()
        // Earlier steps may have queued other intents, so the queue is drained up to the first
        // ACTION_VIEW, which is the browser hand-off for the shop.
        val shop = generateSequence { shadowOf(main).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(main.getString(R.string.url_shop), shop.dataString)
    }

    @Test
    fun webPageScreenAndPrivacyPolicyLoadTheirPages() {
        // WebActivity takes its page from the PARAMETER_URL extra, so the activity is launched
        // with this intent.
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra(Constant.PARAMETER_URL, "http://localhost:3210/pages/tos")
        val web = TestHost.launch(WebActivity::class.java, intent)
        val webview = web.findViewById<WebView>(R.id.webview)
        assertEquals("http://localhost:3210/pages/tos", shadowOf(webview).lastLoadedUrl)
        shadowOf(webview).webViewClient.onPageFinished(webview, "http://localhost:3210/pages/tos")
        // Unlike the sheet, this screen hides its progress as GONE once the page has finished.
        assertEquals(View.GONE, web.findViewById<View>(R.id.progress).visibility)
        // Back with no history closes the screen
        web.findViewById<View>(R.id.navigatePrev).performClick()
        // With no WebView history, the previous button finishes the activity instead of going back
        // a page.
        assertTrue(web.isFinishing)

        val register = TestHost.launch(RegisterActivity::class.java)
        register.findViewById<View>(R.id.buttonInfo).performClick()
        // The info button shows the policy in a dialog holding a WebView, so the latest dialog is
        // searched rather than the fragment manager.
        val policy = ShadowDialog.getLatestDialog()
        assertEquals(register.getString(R.string.url_policy), shadowOf(policy.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun feedbackNeedsCommentAndReasonThenCloses() {
        val user = Accounts.signUp()
        val main = TestHost.launch(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.configuration
        assertTrue(TestHost.waitUntil { main.findViewById<View>(R.id.buttonFeedback) != null })
        main.findViewById<View>(R.id.buttonFeedback).performClick()
        lateinit var sheet: FeedbackSheet
        // The lateinit is assigned inside the polling lambda, so the sheet is kept as soon as its
        // view exists. Reading it before this wait succeeds would throw.
        assertTrue(TestHost.waitUntil { main.supportFragmentManager.fragments.filterIsInstance<FeedbackSheet>().firstOrNull()?.also { sheet = it }?.view != null })
        val view = sheet.requireView()

        view.findViewById<View>(R.id.buttonSave).performClick()
        // Saving with both fields empty puts the required-fields message somewhere in the window's
        // view tree, which TestHost.texts collects.
        assertTrue(TestHost.waitUntil { "Es necesario rellenar los campos obligatorios." in TestHost.texts(main.window.decorView) })

        view.findViewById<EditText>(R.id.editComment).setText("Works well on long routes")
        view.findViewById<View>(R.id.buttonSave).performClick()
        // This wait's condition never holds, so it simply runs to its bound. That gives a rejected
        // save time to act before the sheet is checked as still added.
        TestHost.waitUntil(300) { false }
        assertTrue(sheet.isAdded)

        // A reason typed then deleted is missing again, and so is a comment cleared
        val reason = view.findViewById<EditText>(R.id.editReason)
        val comment = view.findViewById<EditText>(R.id.editComment)
        // Typing and then clearing the reason shows that the check reads the field's current text
        // at save time.
        reason.setText("Touring")
        reason.setText("")
        view.findViewById<View>(R.id.buttonSave).performClick()
        TestHost.waitUntil(300) { false }
        assertTrue(sheet.isAdded)
        reason.setText("Touring")
        comment.setText("")
        view.findViewById<View>(R.id.buttonSave).performClick()
        TestHost.waitUntil(300) { false }
        assertTrue(sheet.isAdded)
        comment.setText("Works well on long routes")

        view.findViewById<View>(R.id.buttonSave).performClick()
        // Only once both the comment and the reason are filled does the save go through and
        // dismiss the sheet.
        assertTrue(TestHost.waitUntil { !sheet.isAdded })
        // The server keeps sent feedback under feedbacks. The first entry must carry the signed-up
        // user's id and both texts.
        val sent = TestHost.store().getJSONArray("feedbacks").getJSONObject(0)
        assertEquals(listOf(user.id, "Works well on long routes", "Touring"), listOf(sent.getInt("userId"), sent.getString("comment"), sent.getString("reason")))
    }
}
