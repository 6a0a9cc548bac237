/*
 * Checks sign-in, registration and reset input before any repository call, then maps each
 * repository callback to a specific listener method: ERROR_NOT_REACHABLE goes to onNotReachable
 * and other codes go to an error message. A successful sign-in or user load passes through
 * startSession, which fills Cache.user, connects the websocket namespaces and syncs the group push
 * subscription. logout undoes these steps. The profile, image archive, QR and location calls read
 * or patch Cache.user, so they only have an effect after a session has started. Each move is
 * handed to the active sockets, while a server location update goes out at most once per five
 * minutes unless forced.
 */
package com.drareza.model.interactor

import android.util.Patterns
import com.drareza.Constant
import com.drareza.model.entity.ImageArchive
import com.drareza.model.entity.SosQr
import com.drareza.model.entity.User
import com.drareza.model.repository.ICompatibilityRepository
import com.drareza.model.repository.IGroupRepository
import com.drareza.model.repository.IUserRepository
import com.drareza.service.IPreferencesService
import com.drareza.service.websocket.IWebsocketService
import com.drareza.service.websocket.namespaces.BeaconWebSocketNamespace
import com.drareza.service.websocket.namespaces.GroupWebSocketNamespace
import java.io.File
import timber.log.Timber

/**
 * Session of the signed-in user: token in the preferences, the user in Cache, the websocket
 * namespaces and the push topic of the user's group.
 */
class UserInteractor(
    private val preferencesService: IPreferencesService,
    private val userRepository: IUserRepository,
    private val pushInteractor: PushInteractor,
    private val compatibilityRepository: ICompatibilityRepository,
    private val websocketService: IWebsocketService,
    groupRepository: IGroupRepository
) {
    //region Interfaces
    interface OnGetTokenListener {
        /**
         * onNotFilledEmail, onInvalidEmail and onInvalidPassword are called synchronously from
         * getToken before any request is made; the other methods come from the repository
         * callbacks.
         */
        fun onSuccess()
        fun onError(message: String)
        fun onInvalidEmail()
        fun onInvalidPassword()
        fun onNotFilledEmail()
        fun onNotReachable()
    }

    /**
     * onProfileNotCompleted means the user was loaded and the session started, but a bike,
     * contacts or a validated phone is missing. onTokenNotFound covers both a missing stored token
     * and a 401 answer.
     */
    interface OnGetUserListener {
        fun onSuccess(mustShowOnboarding: Boolean)
        fun onError(message: String)
        fun onTokenNotFound()
        fun onProfileNotCompleted()
        fun onNotReachable()
    }

    /**
     * onTokenNotFound here means the account was created but the sign-in that follows failed for a
     * reason other than reachability.
     */
    interface OnRegisterUserListener {
        fun onSuccess()
        fun onError(message: String)
        fun onTokenNotFound()
        fun onInvalidEmail()
        fun onInvalidPassword()
        fun onNotFilledEmail()
        fun onNotReachable()
    }

    interface OnResetPasswordListener {
        fun onResetPasswordSuccess()
        fun onEmptyEmail()
        fun onNotValidEmail()
        fun onError(message: String)
        fun onNotReachable()
    }

    interface OnRequestPhoneCodeListener {
        fun onRequestPhoneCodeSuccess()
        fun onRequestPhoneCodeError(message: String)
    }

    interface OnCheckPhoneCodeListener {
        fun onCheckPhoneCodeSuccess()
        fun onCheckPhoneCodeError(message: String)
    }

    interface OnSaveProfileListener {
        fun onSaveProfileSuccess(user: User)
        fun onSaveProfileError(message: String)
        fun onNotReachable()
    }

    interface OnLogoutListener {
        fun onLogoutSuccess()
    }

    interface ImageArchiveListener {
        fun onImageArchiveSuccess(imageArchive: ArrayList<ImageArchive>)
        fun onError(message: String)
        fun onNotReachable()
    }

    interface AssignQrListener {
        fun onAssignSuccess(qr: SosQr)
        fun onError(message: String)
        fun onNotReachable()
    }
    //endregion

    object Cache {
        // Callers use both forms, Cache.user and Cache.getUser(); the renamed JVM getter lets
        // the property and the function live side by side.
        @get:JvmName("getCachedUser")
        var user: User? = null

        /**
         * Reads the same single field as the property, so both forms always agree.
         */
        fun getUser(): User? = user
    }

    /**
     * Server location updates are sent at most once per interval unless forced.
     */
    private val LOCATION_UPDATE_INTERVAL = 5 * 60 * 1000L
    /**
     * Epoch milliseconds of the last send to the server. Its start value of 0 lets the first
     * unforced call through.
     */
    private var lastLocationUpdate = 0L

    /**
     * The checks run in order, so an empty email reports onNotFilledEmail rather than
     * onInvalidEmail. For example, a valid email with a password shorter than MIN_PASSWORD_LENGTH
     * gets onInvalidPassword and no request is made.
     */
    fun getToken(email: String, password: String, listener: OnGetTokenListener) {
        when {
            email.isEmpty() -> listener.onNotFilledEmail()
            !isValidEmail(email) -> listener.onInvalidEmail()
            password.length < Constant.MIN_PASSWORD_LENGTH -> listener.onInvalidPassword()
            else -> userRepository.getToken(email, password, { token ->
                preferencesService.putString(Constant.PREFERENCE_TOKEN, token)
                // Only the token is stored here. No user is loaded and no socket opens until
                // getUser runs.
                listener.onSuccess()
            }, { code, message ->
                Timber.e("[UserInteractor::getToken]: Code error = $code; Message = $message")
                if (code == Constant.ERROR_NOT_REACHABLE) {
                    listener.onNotReachable()
                } else {
                    listener.onError(message)
                }
            })
        }
    }

    /**
     * Looks for a token first in the preferences and then in the legacy store. If neither has one,
     * onTokenNotFound is reported without any request.
     */
    fun getUser(listener: OnGetUserListener) {
        var token = preferencesService.readString(Constant.PREFERENCE_TOKEN)
        if (token.isNullOrEmpty()) {
            // A token left by the old app version is read once and moved to the preferences.
            val legacyToken: String? = compatibilityRepository.getToken()
            if (!legacyToken.isNullOrEmpty()) {
                preferencesService.putString(Constant.PREFERENCE_TOKEN, legacyToken)
            }
            // token takes the legacy value even when it is null or empty, so the check below
            // catches the case where both stores are empty.
            token = legacyToken
        }
        if (token.isNullOrEmpty()) {
            listener.onTokenNotFound()
            return
        }

        // The session starts before the profile check, so Cache.user and the sockets are set up
        // even when the profile is reported as incomplete.
        userRepository.getUser(token, { user ->
            startSession(user, token)

            // startSession has just assigned Cache.user, so the non-null assertion holds on this
            // path.
            val current = Cache.user!!
            if (!current.hasBike() || !current.hasContacts() || !current.validatedPhone) {
                listener.onProfileNotCompleted()
            } else {
                // Only a complete profile gets as far as the onboarding flag.
                listener.onSuccess(determineOnboardingShowing())
            }
        }, { code, message ->
            Timber.e("[UserInteractor::getUser]: Code error = $code; Message = $message")
            when (code) {
                Constant.ERROR_NOT_REACHABLE -> listener.onNotReachable()
                // The server rejects the stored token: it is dropped so the user signs in again.
                401 -> {
                    preferencesService.remove(Constant.PREFERENCE_TOKEN)
                    listener.onTokenNotFound()
                }
                else -> listener.onError(message)
            }
        })
    }

    /**
     * Runs the same validation order as getToken before calling register.
     */
    fun registerUser(email: String, password: String, listener: OnRegisterUserListener) {
        when {
            email.isEmpty() -> listener.onNotFilledEmail()
            !isValidEmail(email) -> listener.onInvalidEmail()
            password.length < Constant.MIN_PASSWORD_LENGTH -> listener.onInvalidPassword()
            else -> userRepository.register(email, password, { user ->
                // Registering returns the user but no token, so the new account signs in at once.
                userRepository.getToken(email, password, { token ->
                    preferencesService.putString(Constant.PREFERENCE_TOKEN, token)
                    // The user returned by register is cached with the new token; it is not
                    // fetched again.
                    startSession(user, token)
                    listener.onSuccess()
                }, { code, message ->
                    Timber.e("[UserInteractor::registerUser@getToken]: Code error = $code; Message = $message")
                    if (code == Constant.ERROR_NOT_REACHABLE) {
                        listener.onNotReachable()
                    } else {
                        // A failed sign-in after a successful registration is reported as
                        // onTokenNotFound, so the account exists but no session is open.
                        listener.onTokenNotFound()
                    }
                })
            }, { code, message ->
                Timber.e("[UserInteractor::registerUser]: Code error = $code; Message = $message")
                if (code == Constant.ERROR_NOT_REACHABLE) {
                    listener.onNotReachable()
                } else {
                    listener.onError(message)
                }
            })
        }
    }

    /**
     * An email of spaces only is not empty, so it reaches the pattern check and gets
     * onNotValidEmail.
     */
    fun resetPassword(email: String, listener: OnResetPasswordListener) {
        when {
            email.isEmpty() -> listener.onEmptyEmail()
            !isValidEmail(email) -> listener.onNotValidEmail()
            else -> userRepository.resetPassword(email, {
                listener.onResetPasswordSuccess()
            }, { code, message ->
                Timber.e("[UserInteractor::resetPassword]: Code error = $code; Message = $message")
                if (code == Constant.ERROR_NOT_REACHABLE) {
                    listener.onNotReachable()
                } else {
                    listener.onError(message)
                }
            })
        }
    }

    /**
     * Nothing is validated locally, and every failure reaches onRequestPhoneCodeError with the
     * repository's message, whatever the error code.
     */
    fun requestPhoneCode(prefix: Int, phone: Long, listener: OnRequestPhoneCodeListener) {
        userRepository.requestPhoneCode(prefix, phone, {
            listener.onRequestPhoneCodeSuccess()
        }, { code, message ->
            Timber.e("[UserInteractor::requestPhoneCode]: Code error = $code; Message = $message")
            listener.onRequestPhoneCodeError(message)
        })
    }

    /**
     * The error code is only logged; the listener receives just the message.
     */
    fun checkPhoneCode(code: Int, listener: OnCheckPhoneCodeListener) {
        userRepository.checkPhoneCode(code, {
            listener.onCheckPhoneCodeSuccess()
        }, { errorCode, message ->
            Timber.e("[UserInteractor::checkPhoneCode]: Code error = $errorCode; Message = $message")
            listener.onCheckPhoneCodeError(message)
        })
    }

    /**
     * On success, Cache.user is replaced by the object that User.createUser builds from the server
     * answer.
     */
    fun saveProfile(user: User, listener: OnSaveProfileListener) {
        userRepository.editProfile(user, { savedUser ->
            val previous = Cache.user
            val current = User.createUser(savedUser)
            // The server copy carries neither the session token nor the live position.
            current.token = previous?.token ?: user.token
            // Without a cached user, the position stays as User.createUser set it.
            previous?.let { current.setLocation(it.latitude, it.longitude) }
            Cache.user = current
            listener.onSaveProfileSuccess(current)
        }, { code, message ->
            Timber.e("[UserInteractor::saveProfile]: Code error = $code; Message = $message")
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onSaveProfileError(message)
            }
        })
    }

    /**
     * The repository's logout takes no callbacks, so onLogoutSuccess is called right after these
     * steps with no result to wait on.
     */
    fun logout(listener: OnLogoutListener) {
        userRepository.logout()
        preferencesService.remove(Constant.PREFERENCE_TOKEN)
        // Group topics are not among the channels the presenters unsubscribe, so it is left here.
        pushInteractor.checkCurrentGroupSubscription(null)
        websocketService.disconnect()
        // Once the cache is cleared, onMove and updateLocation return early until a new session
        // starts.
        Cache.user = null
        listener.onLogoutSuccess()
    }

    /**
     * Onboarding is shown until OnboardingPresenter has written its flag.
     */
    fun determineOnboardingShowing(): Boolean {
        // A missing flag reads as false, so this returns true (show onboarding) until the flag is
        // written as true.
        return !(preferencesService.readBoolean(Constant.PREFERENCE_ONBOARDING) ?: false)
    }

    /**
     * Whitespace-only names fail; no length limit is checked.
     */
    fun isValidName(name: String): Boolean = name.isNotBlank()

    /**
     * The list from the repository replaces the cached one. With no cached user, only the listener
     * is told.
     */
    fun saveImageArchive(file: File, listener: ImageArchiveListener) {
        userRepository.saveImageArchive(file, { archives ->
            Cache.user?.imageArchives = archives
            listener.onImageArchiveSuccess(archives)
        }, { code, message ->
            Timber.e("[UserInteractor::saveImageArchive]: Code error = $code; Message = $message")
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * Same handling as saveImageArchive: the returned list replaces the cached list.
     */
    fun deleteImageArchive(imageArchive: ImageArchive, listener: ImageArchiveListener) {
        userRepository.deleteImageArchive(imageArchive, { archives ->
            Cache.user?.imageArchives = archives
            listener.onImageArchiveSuccess(archives)
        }, { code, message ->
            Timber.e("[UserInteractor::deleteImageArchive]: Code error = $code; Message = $message")
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * A success callback without a QR is reported as an error with an empty message, so
     * onAssignSuccess always gets a non-null QR.
     */
    fun assignQr(code: String, listener: AssignQrListener) {
        userRepository.assignQr(code, { qr ->
            if (qr == null) {
                listener.onError("")
            } else {
                // The presenter redraws the list from the cached user.
                Cache.user?.qrs?.add(qr)
                listener.onAssignSuccess(qr)
            }
        }, { errorCode, message ->
            Timber.e("[UserInteractor::assignQr]: Code error = $errorCode; Message = $message")
            if (errorCode == Constant.ERROR_NOT_REACHABLE) {
                listener.onNotReachable()
            } else {
                listener.onError(message)
            }
        })
    }

    /**
     * Moves the cached user and passes the position to the active beacon and group sockets; the
     * namespaces themselves decide when the distance is worth sending.
     */
    fun onMove(latitude: Double, longitude: Double) {
        // Without a session, nothing is updated or sent.
        val user = Cache.user ?: return
        user.setLocation(latitude, longitude)
        // A namespace is only fed when the user has that beacon or group. If getNamespace returns
        // null, the safe call skips it.
        if (user.beacon != null) {
            (websocketService.getNamespace(BeaconWebSocketNamespace.NAMESPACE) as BeaconWebSocketNamespace?)?.updateLocation(user)
        }
        if (user.group != null) {
            (websocketService.getNamespace(GroupWebSocketNamespace.NAMESPACE) as GroupWebSocketNamespace?)?.updateLocation(user)
        }
        // Every move also asks for a server update, which updateLocation throttles.
        updateLocation(latitude, longitude, false, null)
    }

    /**
     * Sends the position to the server, at most once per LOCATION_UPDATE_INTERVAL unless forced.
     * Without coordinates there is nothing to send.
     */
    fun updateLocation(latitude: Double?, longitude: Double?, force: Boolean, listener: ((Boolean) -> Unit)?) {
        if (latitude == null || longitude == null) return
        val user = Cache.user ?: return
        val now = System.currentTimeMillis()
        // With the 300 000 ms interval, a call 120 000 ms after the last send returns here. A
        // forced call sends anyway and restarts the interval.
        if (!force && now - lastLocationUpdate < LOCATION_UPDATE_INTERVAL) return
        // The time is recorded before the request answers, so a failed send also starts a new
        // interval.
        lastLocationUpdate = now

        // A missing country or province is sent as an empty string. The repository's Boolean is
        // passed on, and an error reports false.
        userRepository.updateLocation(latitude, longitude, user.country ?: "", user.province ?: "", {
            listener?.invoke(it)
        }, { code, message ->
            Timber.e("[UserInteractor::updateLocation]: Code error = $code; Message = $message")
            listener?.invoke(false)
        })
    }

    /**
     * Caches the user with its token, opens the websocket with the beacon and group namespaces
     * (joined only when the user has an active beacon or group) and follows the group's push
     * topic.
     */
    private fun startSession(serverUser: User, token: String) {
        // Cache.user holds the User.createUser result with the token set; serverUser itself is not
        // cached.
        val user = User.createUser(serverUser)
        // The group namespace sends the token as its connection query.
        user.token = token
        Cache.user = user

        // Both namespaces are registered on every session start, but only the ones for which the
        // user has a beacon or group are connected now.
        websocketService.connect()
        websocketService.createNamespace(BeaconWebSocketNamespace(user, null))
        websocketService.createNamespace(GroupWebSocketNamespace(user, null))
        if (user.beacon != null) {
            websocketService.connectNamespace(BeaconWebSocketNamespace.NAMESPACE)
        }
        if (user.group != null) {
            websocketService.connectNamespace(GroupWebSocketNamespace.NAMESPACE)
        }

        // A user without a group passes null, which is the same call logout makes.
        pushInteractor.checkCurrentGroupSubscription(user.group)
    }

    /**
     * Uses Android's built-in email pattern, and the whole string must match it.
     */
    private fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
