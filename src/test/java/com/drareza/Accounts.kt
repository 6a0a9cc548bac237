package com.drareza

import com.drareza.model.entity.User
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.Injection
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** Accounts made through the app's own UserInteractor against stubs/server, as the screens make them. */
object Accounts {
    /**
     * Every account made here gets this password, so tests can log in again as any of them.
     */
    const val PASSWORD = "secreto123"

    fun userInteractor() = UserInteractor(
        Injection.injectPreferences(), Injection.injectUserRepository(),
        PushInteractor(Injection.injectNotificationPushService(), Injection.injectNotificationRepository(), Injection.injectPreferences()),
        Injection.injectCompatibilityRepository(), Injection.injectWebSocketService(), Injection.injectGroupRepository()
    )

    /**
     * nanoTime gives a new address on each call, so tests and repeated runs never hit an account
     * that already exists on the server.
     */
    fun newEmail() = "rider${System.nanoTime()}@example.com"

    /** Registers a new account; it is then signed in (token stored, user cached). */
    fun signUp(email: String = newEmail()): User {
        TestHost.startServer()
        // Set from the callback. waitUntil runs the main looper so the callback can arrive. Every
        // other outcome throws an AssertionError that names it.
        var done = false
        userInteractor().registerUser(email, PASSWORD, object : UserInteractor.OnRegisterUserListener {
            override fun onSuccess() { done = true }
            override fun onError(message: String) = throw AssertionError(message)
            override fun onTokenNotFound() = throw AssertionError("no token")
            override fun onInvalidEmail() = throw AssertionError("invalid email")
            override fun onInvalidPassword() = throw AssertionError("invalid password")
            override fun onNotFilledEmail() = throw AssertionError("no email")
            override fun onNotReachable() = throw AssertionError("server not reachable")
        })
        assertTrue("sign-up", TestHost.waitUntil { done })
        // Read after a successful sign-up. The !! fails if the user was not cached.
        return UserInteractor.Cache.user!!
    }

    /** Saves [user]'s profile through the app's UserInteractor, as the profile screens save it. */
    fun saveProfile(user: User) {
        var saved = false
        userInteractor().saveProfile(user, object : UserInteractor.OnSaveProfileListener {
            override fun onSaveProfileSuccess(user: User) { saved = true }
            override fun onSaveProfileError(message: String) = throw AssertionError(message)
            override fun onNotReachable() = throw AssertionError("not reachable")
        })
        assertTrue("profile saved", TestHost.waitUntil { saved })
    }

    /** The server's record of the user with [email] (GET /test/store). */
    fun storedUser(email: String): JSONObject {
        val users = TestHost.store().getJSONArray("users")
        // first throws NoSuchElementException when the server has no user with this email.
        return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("email") == email }
    }
}
