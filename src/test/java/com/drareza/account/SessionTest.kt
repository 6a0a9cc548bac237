/*
 * Checks how a saved session is restored and how sign-in state is kept, against a local server
 * started before each case. It covers four things: where the splash screen sends the user, how a
 * failed user load is reported, how a token the server refuses is dropped, and the full login and
 * logout cycle. Routes are read from the next activity each new splash starts, after waiting,
 * because the user load finishes later. Dynamic proxies record which calls the presenter makes,
 * with the repository, view and network service swapped in. Static state is reset before each case
 * so one case cannot leak a signed-in user into the next.
 */
package com.drareza.account

import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.TestHost
import com.drareza.contract.SplashContract
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.model.repository.IUserRepository
import com.drareza.presenter.SplashPresenter
import com.drareza.service.INetworkService
import com.drareza.service.Injection
import com.drareza.service.VolleyApiService
import com.drareza.view.activity.EditProfileActivity
import com.drareza.view.activity.LoginSelectorActivity
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.OnboardingActivity
import com.drareza.view.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/** Job 1 (restore the session on start and route) and the session rules under it: token storage, header, logout. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * A getter rather than a stored value, so each use asks Injection again and gets whatever
     * preferences it hands out at that moment.
     */
    private val preferences get() = Injection.injectPreferences()

    /**
     * The cached user and the API client's fixed headers are static and outlive a single case, so
     * both are wiped here along with starting the server.
     */
    @Before
    fun reset() {
        TestHost.startServer()
        UserInteractor.Cache.user = null
        VolleyApiService.getInstance().fixedHeaders.clear()
    }

    /** The screen the splash asks for once the user is loaded. */
    private fun splashRoute(): String {
        // Each call launches a fresh splash, so its shadow holds only the start made by that
        // launch.
        val splash = TestHost.launch(SplashActivity::class.java)
        // Fails with the message "splash routes" if the splash has started nothing by the time
        // waitUntil gives up.
        assertTrue("splash routes", TestHost.waitUntil { shadowOf(splash).peekNextStartedActivity() != null })
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun splashRoutesBySessionAndProfile() {
        // No stored token: sign in first.
        assertEquals(LoginSelectorActivity::class.java.name, splashRoute())

        // A new account has no bike, contact or verified phone yet.
        Accounts.signUp()
        // The route is expected to change after signUp, so later splash launches depend on the
        // session state signUp leaves behind.
        assertEquals(EditProfileActivity::class.java.name, splashRoute())

        // A complete profile goes to the onboarding the first time, then to the main screen.
        AccountSupport.signUpComplete()
        assertEquals(OnboardingActivity::class.java.name, splashRoute())
        // With the onboarding flag set, the same complete profile is expected to skip onboarding
        // and go to MainActivity.
        preferences.putBoolean(Constant.PREFERENCE_ONBOARDING, true)
        assertEquals(MainActivity::class.java.name, splashRoute())
        // The cache is filled as a side effect of the splash's user load, so this checks which
        // account was restored.
        assertEquals("Ana", UserInteractor.Cache.user!!.name)
    }

    @Test
    fun aServerErrorOnTheUserLoadIsShownOnceThenWaitsForTheNetwork() {
        // Stores a token first, since without one the splash route goes straight to sign-in and
        // never loads the user.
        preferences.putString(Constant.PREFERENCE_TOKEN, "a-token")
        // Every call returns null; for getUser the third argument is cast to an (Int, String)
        // callback and called with 500, so this relies on that parameter order.
        val failing = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IUserRepository::class.java)) { _, method, args ->
            if (method.name == "getUser") (args[2] as (Int, String) -> Unit).invoke(500, "Server error")
            null
        } as IUserRepository
        // Builds the interactor by hand so only the user repository is swapped; its other
        // collaborators come from Injection as usual.
        val interactor = UserInteractor(preferences, failing,
            PushInteractor(Injection.injectNotificationPushService(), Injection.injectNotificationRepository(), preferences),
            Injection.injectCompatibilityRepository(), Injection.injectWebSocketService(), Injection.injectGroupRepository())
        val calls = mutableListOf<String>()
        // One handler serves both the view and the network service, so calls is a single list that
        // keeps the order across the two.
        val record = InvocationHandler { _, method, _ -> calls.add(method.name); null }
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SplashContract.IView::class.java), record) as SplashContract.IView
        val network = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INetworkService::class.java), record) as INetworkService
        SplashPresenter(view, interactor, network).init()
        // Exactly two recorded calls: one showError and then start; any repeat of the error or an
        // extra call would fail the comparison.
        assertEquals(listOf("showError", "start"), calls)
    }

    @Test
    fun tokenTheServerRejectsIsDroppedAndSignsInAgain() {
        preferences.putString(Constant.PREFERENCE_TOKEN, "no-such-token")
        assertEquals(LoginSelectorActivity::class.java.name, splashRoute())
        // Accepts either a removed key (null) or an emptied value.
        assertTrue(preferences.readString(Constant.PREFERENCE_TOKEN).isNullOrEmpty())
    }

    @Test
    fun loginStoresTokenAndSendsItLogoutClearsIt() {
        // After sign-up the local session is cleared, so the token and header checked below can
        // only come from getToken.
        val email = Accounts.newEmail()
        Accounts.signUp(email)
        UserInteractor.Cache.user = null
        preferences.remove(Constant.PREFERENCE_TOKEN)
        VolleyApiService.getInstance().fixedHeaders.clear()

        val interactor = Accounts.userInteractor()
        var signedIn = false
        interactor.getToken(email, Accounts.PASSWORD, object : UserInteractor.OnGetTokenListener {
            override fun onSuccess() { signedIn = true }
            // Every outcome other than onSuccess throws AssertionError with the reason, so a wrong
            // path does not pass quietly.
            override fun onError(message: String) = throw AssertionError(message)
            override fun onInvalidEmail() = throw AssertionError("invalid email")
            override fun onInvalidPassword() = throw AssertionError("invalid password")
            override fun onNotFilledEmail() = throw AssertionError("no email")
            override fun onNotReachable() = throw AssertionError("not reachable")
        })
        // The token request completes later, so the case waits on the flag set in onSuccess.
        assertTrue(TestHost.waitUntil { signedIn })
        val token = preferences.readString(Constant.PREFERENCE_TOKEN)!!
        // The header is named "Authentication" and carries the stored token as it is, with no
        // prefix.
        assertEquals(token, VolleyApiService.getInstance().fixedHeaders["Authentication"])
        // The header opens the user's own paths: the stored token restores the session.
        TestHost.launch(SplashActivity::class.java)
        // A new splash reloads the user using only the stored token and header.
        assertTrue(TestHost.waitUntil { UserInteractor.Cache.user != null })
        assertEquals(email, UserInteractor.Cache.user!!.email)

        var loggedOut = false
        interactor.logout(object : UserInteractor.OnLogoutListener {
            override fun onLogoutSuccess() { loggedOut = true }
        })
        // Checked without waiting, so the logout listener is expected to have been called before
        // logout returns.
        assertTrue(loggedOut)
        assertNull(UserInteractor.Cache.user)
        assertTrue(preferences.readString(Constant.PREFERENCE_TOKEN).isNullOrEmpty())
        assertFalse(VolleyApiService.getInstance().fixedHeaders.containsKey("Authentication"))
        // The server forgets the token as well.
        assertTrue(TestHost.waitUntil { !AccountSupport.tokens().has(token) })
    }
}
