/*
 * Acts as the app's service locator: init builds the shared singletons and library configurations
 * from a context, and the inject functions then hand them out, so init must run before any of
 * them. Order inside init matters, because later steps such as the KPI interactor setup read
 * singletons created a few lines earlier. Singleton services and Kotlin objects are returned as
 * they are. Each repository call builds a new instance, and the API repositories all wrap the one
 * Volley API service.
 */
package com.drareza.service

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.drareza.R
import com.drareza.model.entity.Update
import com.drareza.model.interactor.KpiActionInteractor
import com.drareza.model.repository.IBeaconRepository
import com.drareza.model.repository.IChestRepository
import com.drareza.model.repository.ICompatibilityRepository
import com.drareza.model.repository.IContactRepository
import com.drareza.model.repository.IEctsRepository
import com.drareza.model.repository.IFeedbackRepository
import com.drareza.model.repository.IGroupRepository
import com.drareza.model.repository.IKpiRepository
import com.drareza.model.repository.INotificationRepository
import com.drareza.model.repository.IPaymentRepository
import com.drareza.model.repository.IResourceRepository
import com.drareza.model.repository.IRouteRepository
import com.drareza.model.repository.ITravelRepository
import com.drareza.model.repository.IUpdateRepository
import com.drareza.model.repository.IUserRepository
import com.drareza.model.repository.api.ApiBeaconRepository
import com.drareza.model.repository.api.ApiChestRepository
import com.drareza.model.repository.api.ApiEctsRepository
import com.drareza.model.repository.api.ApiFeedbackRepository
import com.drareza.model.repository.api.ApiGroupRepository
import com.drareza.model.repository.api.ApiKpiRepository
import com.drareza.model.repository.api.ApiNotificationRepository
import com.drareza.model.repository.api.ApiPaymentRepository
import com.drareza.model.repository.api.ApiResourceRepository
import com.drareza.model.repository.api.ApiRouteRepository
import com.drareza.model.repository.api.ApiUpdateRepository
import com.drareza.model.repository.api.ApiUserRepository
import com.drareza.model.repository.database.CompatibilityRepository
import com.drareza.model.repository.database.DatabaseContactRepository
import com.drareza.model.repository.database.DatabaseTravelRepository
import com.drareza.service.websocket.IWebsocketService
import com.drareza.service.websocket.SocketIOWebsocketService
import com.google.android.libraries.places.api.Places
import com.stripe.android.PaymentConfiguration

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.util.Locale

import timber.log.Timber

object Injection {
    /**
     * Both lateinit fields are set only in init, and the matching inject functions throw
     * UninitializedPropertyAccessException if called first.
     */
    private lateinit var paymentConfiguration: PaymentConfiguration
    private lateinit var phoneNumberUtilInstance: PhoneNumberUtil

    fun init(context: Context) {
        // Start timestamp for the init duration logged at the end.
        val init = System.currentTimeMillis()
        SharedPreferencesService.createInstance(context)
        NetworkService.createInstance(context)
        // The endpoint and resources base URLs come from string resources, and every API
        // repository below depends on this instance.
        VolleyApiService.createInstance(context, context.getString(R.string.config_endpoint), context.getString(R.string.config_resources))
        BranchReferralService.createInstance(context)
        phoneNumberUtilInstance = PhoneNumberUtil.createInstance(context)
        RealmDatabaseService.init(context)
        MapboxNavigationService.createInstance(context)
        // Must follow the Volley setup above, since the KPI repository wraps
        // VolleyApiService.getInstance().
        KpiActionInteractor.setKpiRepository(injectKpiRepository())
        MixPanelAnalyticsService.init(context)
        // Registers the SqliteDatabase instance that injectCompatibilityRepository later unwraps
        // with !!, which throws if this step has not run.
        SqliteDatabase.setInstance(SqliteDatabase(context))
        // Stripe must be initialized with the key before getInstance can return the configuration.
        PaymentConfiguration.init(context, context.getString(R.string.key_stripe))
        paymentConfiguration = PaymentConfiguration.getInstance(context)
        // The default locale's region code, for example ES for es_ES, is passed to the phone
        // number service.
        val locale = Locale.getDefault().country
        GooglePhoneNumberService.createInstance(context, locale)
        // Guarded so that a repeated init does not initialize Places twice.
        if (!Places.isInitialized()) {
            Places.initialize(context, context.getString(R.string.key_google))
        }
        // Configures the shared websocket object's endpoint from resources.
        injectWebSocketService().setEndpoint(context.getString(R.string.config_websocket_url))
        BatteryService.createInstance(context)
        // Stores the installed app's versionName in a static field on Update.
        Update.installedVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        Timber.i("Initializing: ${System.currentTimeMillis() - init} milliseconds")
    }

    fun injectContactRepository(): IContactRepository = DatabaseContactRepository()
    fun injectNotificationPushService(): INotificationPushService = FirebaseNotificationPushService()
    fun injectPhoneNumberService(): IPhoneNumberService = GooglePhoneNumberService.getInstance()
    /**
     * Named as a repository, but it returns the shared API service that each Api repository here
     * wraps.
     */
    fun injectRepository(): IApiService = VolleyApiService.getInstance()
    /**
     * Each call builds a fresh repository object around the shared API service.
     */
    fun injectUserRepository(): IUserRepository = ApiUserRepository(injectRepository())
    fun injectResourceRepository(): IResourceRepository = ApiResourceRepository(injectRepository())
    fun injectPreferences(): IPreferencesService = SharedPreferencesService.getInstance()
    fun injectNetworkService(): INetworkService = NetworkService.getInstance()
    fun injectUpdateRepository(): IUpdateRepository = ApiUpdateRepository(injectRepository())
    fun injectKpiRepository(): IKpiRepository = ApiKpiRepository(injectRepository())
    fun injectChestRepository(): IChestRepository = ApiChestRepository(injectRepository())
    fun injectRouteRepository(): IRouteRepository = ApiRouteRepository(injectRepository())
    fun injectNotificationRepository(): INotificationRepository = ApiNotificationRepository(injectRepository())
    fun injectEctsRepository(): IEctsRepository = ApiEctsRepository(injectRepository())
    fun injectPhoneNumberUtil(): PhoneNumberUtil = phoneNumberUtilInstance
    fun injectTravelRepository(): ITravelRepository = DatabaseTravelRepository()
    fun injectNavigationService(): MapboxNavigationService = MapboxNavigationService.getInstance()
    /**
     * NativeLocationService, RealmDatabaseService and SocketIOWebsocketService are returned as
     * objects, so all callers share one instance.
     */
    fun injectLocationService(): ILocationService = NativeLocationService
    /**
     * Unlike the others, this needs the current activity and its possibly null intent on each
     * call.
     */
    fun injectReferralService(activity: Activity, intent: Intent?): IReferralService = BranchReferralService.getInstance(activity, intent)
    fun injectDatabase(): RealmDatabaseService = RealmDatabaseService
    /**
     * Opens a new repository on the registered database's writableDatabase on each call; the !!
     * throws NullPointerException if init has not set the instance.
     */
    fun injectCompatibilityRepository(): ICompatibilityRepository = CompatibilityRepository(SqliteDatabase.getInstance()!!.writableDatabase)
    fun injectGroupRepository(): IGroupRepository = ApiGroupRepository(injectRepository())
    fun injectBeaconRepository(): IBeaconRepository = ApiBeaconRepository(injectRepository())
    fun injectWebSocketService(): IWebsocketService = SocketIOWebsocketService
    fun injectBatteryService(): IBatteryService = BatteryService.getInstance()
    fun injectPaymentRepository(): IPaymentRepository = ApiPaymentRepository(injectRepository())
    fun injectPaymentConfiguration(): PaymentConfiguration = paymentConfiguration
    fun injectFeedbackRepository(): IFeedbackRepository = ApiFeedbackRepository(injectRepository())
}
