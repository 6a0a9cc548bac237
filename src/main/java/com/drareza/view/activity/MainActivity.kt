/*
 * Hosts the main screen. The bottom-bar tabs (map, menu, routes, beacon, groups) are fragments
 * added into one container, and the activity acts as the view for a MainPresenter. Taps on the
 * bottom bar go to the presenter, which answers through the show* methods that reach openFragment.
 * Deeplink, notification and place broadcasts arrive through receivers that are live only between
 * onResume and onPause. The typed fragment fields, filled when a fragment is first created, let
 * the activity forward results, orientation changes, location and walkthrough anchors. onCreate
 * must bind views before building the presenter, and presenter.onViewReady follows the first
 * layout pass.
 */
package com.drareza.view.activity

import android.animation.Animator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.MainContract
import com.drareza.model.entity.Group
import com.drareza.model.entity.Location
import com.drareza.model.entity.Notification
import com.drareza.model.entity.Route
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.DeeplinkInteractor
import com.drareza.model.interactor.GroupInteractor
import com.drareza.model.interactor.LocationInteractor
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.RouteInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.MainPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.clearBadge
import com.drareza.util.dpToPx
import com.drareza.util.keepScreenOn
import com.drareza.util.setBadge
import com.drareza.util.setTransparentStatusBar
import com.drareza.util.Secure
import com.drareza.view.dialog.DialogFinishTravel
import com.drareza.view.dialog.DialogMapNotification
import com.drareza.view.dialog.DialogNotificationSummary
import com.drareza.view.fragment.BeaconFragment
import com.drareza.view.fragment.EctsSheetFragment
import com.drareza.view.fragment.GroupsFragment
import com.drareza.view.fragment.MapFragment
import com.drareza.view.fragment.MenuFragment
import com.drareza.view.fragment.RoutesFragment
import com.drareza.view.fragment.WebviewSheetFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ramotion.paperonboarding.listeners.AnimatorEndListener
import com.takusemba.spotlight.OnSpotlightListener
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.RoundedRectangle
import es.dalvavan.yalert.Yalert
import timber.log.Timber

/**
 * Implements MainContract.IView: the presenter drives navigation and dialogs by calling these
 * overrides, and the activity reports user and lifecycle events back to it.
 */
class MainActivity : FragmentActivity(), MainContract.IView {

    /**
     * Set in instancePresenter at the end of onCreate. The callbacks in this class read it, so
     * none may run earlier; that is why bindViews sets the bar's initial item before attaching its
     * listener.
     */
    lateinit var presenter: MainContract.IPresenter

    lateinit var bottomBar: BottomNavigationView
    lateinit var container: FrameLayout
    lateinit var mainContainer: ConstraintLayout
    /**
     * Holds the fragment last passed through openFragment; it alone receives permission results
     * and the window-focus hook. openFragment assigns it before its null check, so an unknown tag
     * leaves it null.
     */
    private var currentFragment: Fragment? = null
    private var lastFragment: Fragment? = null

    /**
     * These fields keep the instance made by createFragmentInstanceByTag so the activity can call
     * into a fragment directly. Each stays null until its tab is first opened, hence the ?. calls
     * throughout.
     */
    private var menuFragment: MenuFragment? = null
    private var mapFragment: MapFragment? = null
    private var beaconFragment: BeaconFragment? = null
    private var routesFragment: RoutesFragment? = null
    private var groupsFragment: GroupsFragment? = null
    /**
     * Non-null only while an ECTS sheet is shown: showEctsSheet checks it to avoid a second sheet,
     * and the sheet's onClose resets it.
     */
    var ectsSheet: EctsSheetFragment? = null

    /**
     * Length in milliseconds of the bottom-bar slide and fade in slideToBottom and
     * restoreFromBottom.
     */
    private val SLIDING_TRANSITION_DURATION: Long = 1000

    /**
     * Each tag serves both as the fragment's FragmentManager tag and as its back-stack entry name,
     * so openFragment can find an existing instance and pop back to it by the same string.
     */
    private val FRAGMENT_TAG_MENU = "fragment_menu"
    private val FRAGMENT_TAG_MAP = "fragment_map"
    private val FRAGMENT_TAG_ROUTES = "fragment_routes"
    private val FRAGMENT_TAG_BEACON = "fragment_beacon"
    private val FRAGMENT_TAG_GROUPS = "fragment_groups"

    /**
     * Reads nothing from the intent; it only prompts the presenter to check for a pending
     * deeplink.
     */
    private val broadcastDeeplinkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[MainActivity::onReceive]")
            presenter.onDeeplinkReceived()
        }
    }

    private val broadcastNotificationReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Timber.i("[MainActivity::broadcastNotificationReceiver@onReceive]")
                presenter.onNotificationReceived()
            }
        }

    /**
     * Builds a Location from the latitude and longitude extras and hands it to the map fragment.
     * Bundle.getDouble gives 0.0 for a missing key. Nothing happens if the intent has no extras or
     * the map tab was never opened.
     */
    private val broadcastPlaceSelectionReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Timber.i("[MainActivity::broadcastPlaceSelectionReceiver@onReceive]")
                intent?.extras?.apply {
                    mapFragment?.onPlaceSelection(
                        Location(
                            getDouble("latitude"),
                            getDouble("longitude")
                        )
                    )
                }

            }
        }

    /**
     * Opens route details on the shared tab. The result comes back through onActivityResult under
     * REQUEST_ROUTE_DETAILS, and the slide-up transition replaces the default animation.
     */
    override fun navToRoute(route: Route) {
        Timber.i("[MainActivity::navToRoute]")
        val intent = Intent(this, RouteActivity::class.java)
        intent.putExtra("routeId", route.id)
        intent.putExtra("tabId", Constant.TAB_SHARED)
        startActivityForResult(intent, Constant.REQUEST_ROUTE_DETAILS)
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    /**
     * Same as navToRoute except for the tab extra, which selects TAB_GASBIKERTRAVEL.
     */
    override fun navToLinkRoute(route: Route) {
        Timber.i("[MainActivity::navToLinkRoute]")
        val intent = Intent(this, RouteActivity::class.java)
        intent.putExtra("routeId", route.id)
        intent.putExtra("tabId", Constant.TAB_GASBIKERTRAVEL)
        startActivityForResult(intent, Constant.REQUEST_ROUTE_DETAILS)
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    /**
     * Reports a group tap to the presenter before GroupActivity starts; no result is expected
     * back.
     */
    override fun navToLinkGroup(group: Group) {
        Timber.i("[MainActivity::navToLinkRoute]")
        presenter.onGroupClick()
        val intent = Intent(this, GroupActivity::class.java)
        intent.putExtra("groupId", group.id)
        startActivity(intent)
    }

    /**
     * Fragments do not receive results for requests the activity started, such as
     * REQUEST_ROUTE_DETAILS, so they are forwarded to the map and menu fragments if those exist.
     * The other tabs never see them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mapFragment?.onActivityResult(requestCode, resultCode, data)
        menuFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Public entry for other classes to trigger the same deeplink check the broadcast receiver
     * performs.
     */
    fun processDeepLink() {
        Timber.i("[MainActivity::processDeeplink]")
        presenter.onDeeplinkReceived()
    }

    fun initNotificationPush() {
        presenter.initNotificationPush()
    }

    /**
     * The receivers exist only while the activity is resumed, so broadcasts sent while it is
     * paused are not delivered. Asking the presenter directly for notifications and deeplinks on
     * each resume picks up anything pending. The screen-on preference is reapplied on every resume
     * as well.
     */
    override fun onResume() {
        Timber.i("[MainActivity::onResume]: ${intent.extras}")
        super.onResume()
        presenter.onNotificationReceived()
        presenter.onDeeplinkReceived()
        this.keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions, and ContextCompat
        // applies the flag across platform versions.
        ContextCompat.registerReceiver(
            this,
            broadcastDeeplinkReceiver,
            IntentFilter(Constant.BROADCAST_DEEP_LINK),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            this,
            broadcastNotificationReceiver,
            IntentFilter(Constant.BROADCAST_NOTIFICATION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            this,
            broadcastPlaceSelectionReceiver,
            IntentFilter(Constant.BROADCAST_PLACE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onPause() {
        Timber.i("[MainActivity::onPause]")
        // Registered again in onResume, so each resume has its own registration.
        unregisterReceiver(broadcastDeeplinkReceiver)
        unregisterReceiver(broadcastNotificationReceiver)
        unregisterReceiver(broadcastPlaceSelectionReceiver)
        super.onPause()
    }

    /**
     * Order matters here. The layout must be set before bindViews looks up views. bindViews also
     * runs before the presenter exists, so nothing it triggers may reach the presenter
     * synchronously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setTransparentStatusBar()
        this.keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))
        setContentView(R.layout.activity_main)
        Timber.i("[MainActivity::onCreate]: ${intent.extras}")
        bindViews()
        instancePresenter()

    }

    /**
     * Wires the presenter to interactors built from Injection, then calls init once construction
     * is complete. UserInteractor gets its own newly built PushInteractor with the same
     * dependencies as the presenter's.
     */
    private fun instancePresenter() {
        presenter = MainPresenter(
            view = this,
            deeplinkInteractor = DeeplinkInteractor(Injection.injectReferralService(this, intent)),
            routeInteractor = RouteInteractor(Injection.injectRouteRepository()),
            pushInteractor = PushInteractor(
                Injection.injectNotificationPushService(),
                Injection.injectNotificationRepository(),
                Injection.injectPreferences()
            ),
            notificationInteractor = NotificationInteractor(
                Injection.injectPreferences()
            ),
            userInteractor = UserInteractor(
                Injection.injectPreferences(),
                Injection.injectUserRepository(),
                PushInteractor(
                    Injection.injectNotificationPushService(),
                    Injection.injectNotificationRepository(),
                    Injection.injectPreferences()
                ),
                Injection.injectCompatibilityRepository(),
                Injection.injectWebSocketService(),
                Injection.injectGroupRepository()
            ),
            groupInteractor = GroupInteractor(
                Secure.getDeviceId(this), Injection.injectGroupRepository(),
                Injection.injectWebSocketService(),
            ),
            locationInteractor = LocationInteractor(
                Injection.injectTravelRepository(),
                Injection.injectRouteRepository()
            )
        )
        presenter.init()
    }

    private fun bindViews() {
        bottomBar = findViewById(R.id.bottomBar)
        container = findViewById(R.id.container)
        mainContainer = findViewById(R.id.mainContainer)
        walkthrough_button_destination = findViewById(R.id.walkthrough_button_destination)

        // Set before the listener is attached, so selecting the map item here does not call the
        // presenter, which is still unset.
        bottomBar.selectedItemId = R.id.map
        // Every tap is routed to the presenter, which decides what to show; returning true marks
        // the tapped item as selected.
        bottomBar.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.configuration -> presenter.onMenuClick()
                R.id.map -> presenter.onMapClick()
                R.id.tracks -> presenter.onTracksClick()
                R.id.beacon -> presenter.onBeaconClick()
                R.id.group -> presenter.onGroupClick()
            }
            true
        }

        // The listener is declared below but already exists here: property initializers run at
        // construction, before onCreate.
        window.decorView.rootView.viewTreeObserver.addOnGlobalLayoutListener(
            globalLayoutListener
        )
    }

    // Notifies the presenter once, after the first layout pass
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
            = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removing itself first keeps later layout passes from calling onViewReady again.
            window.decorView.rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            presenter.onViewReady()
        }
    }

    /**
     * The presenter is released before the activity's own teardown.
     */
    override fun onDestroy() {
        Timber.i("[MainActivity::onDestroy]")
        presenter.onDestroy()
        super.onDestroy()
    }

    /**
     * Adds the flag unconditionally, unlike the preference-driven keepScreenOn extension used in
     * onCreate and onResume.
     */
    override fun keepScreenOn() {
        Timber.i("[MainActivity::keepSreenOn]")
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Bound in bindViews; used as the second walkthrough anchor.
     */
    lateinit var walkthrough_button_destination: View
    /**
     * Builds a three-step spotlight tour over the ECTS indicator, the destination button and the
     * route button, in that order. It returns at once if the map tab has not been created. The
     * shapes read the anchors' measured sizes, so calling this before layout would give zero-sized
     * holes.
     */
    override fun startWalkthrough() {

        mapFragment ?: return

        val targets = ArrayList<Target>()

        // Only lends its layout params: each overlay is inflated unattached, so each target gets
        // its own layout rather than this shared frame.
        val layout = FrameLayout(this)
        val inflater = layoutInflater

        // Ects Button
        val ectsOverlay = inflater.inflate(R.layout.layout_walkthrough_ects, layout, false)
        targets.add(
            Target.Builder()
                .setAnchor(mapFragment!!.ectsIndicator)
                .setShape(Circle(mapFragment!!.ectsIndicator.width.toFloat()))
                .setOverlay(ectsOverlay)
                .setOnTargetListener(object : OnTargetListener {
                    override fun onStarted() {
                        ectsOverlay.findViewById<TextView>(R.id.title0).visibility = View.VISIBLE
                        ectsOverlay.findViewById<TextView>(R.id.description0).visibility = View.VISIBLE
                    }

                    override fun onEnded() {
                        ectsOverlay.findViewById<TextView>(R.id.title0).visibility = View.GONE
                        ectsOverlay.findViewById<TextView>(R.id.description0).visibility = View.GONE
                    }
                })
                .build()
        )

        // Search Destination
        val destinationOverlay =
            inflater.inflate(R.layout.layout_walkthrough_destination, layout, false)
        targets.add(
            Target.Builder()
                .setAnchor(walkthrough_button_destination)
                .setShape(Circle(walkthrough_button_destination.width.toFloat()))
                .setOverlay(destinationOverlay)
                .setOnTargetListener(object : OnTargetListener {
                    override fun onStarted() {
                        destinationOverlay.findViewById<TextView>(R.id.title1).visibility = View.VISIBLE
                        destinationOverlay.findViewById<TextView>(R.id.description1).visibility = View.VISIBLE
                        destinationOverlay.findViewById<ImageView>(R.id.imageHand).visibility = View.VISIBLE
                    }

                    override fun onEnded() {
                        destinationOverlay.findViewById<TextView>(R.id.title1).visibility = View.GONE
                        destinationOverlay.findViewById<TextView>(R.id.description1).visibility = View.GONE
                        destinationOverlay.findViewById<ImageView>(R.id.imageHand).visibility = View.GONE
                    }
                })
                .build()
        )

        // Button Route
        val routeOverlay = inflater.inflate(R.layout.layout_walkthrough_route, layout, false)
        targets.add(
            Target.Builder()
                .setAnchor(mapFragment!!.buttonRoute)
                .setShape(
                    RoundedRectangle(
                        mapFragment!!.buttonRoute.height.toFloat(),
                        mapFragment!!.buttonRoute.width.toFloat(),
                        this.dpToPx(40)
                    )
                )
                .setOverlay(routeOverlay)
                .setOnTargetListener(object : OnTargetListener {
                    override fun onStarted() {
                        routeOverlay.findViewById<TextView>(R.id.title2).visibility = View.VISIBLE
                        routeOverlay.findViewById<TextView>(R.id.description2).visibility = View.VISIBLE
                    }

                    override fun onEnded() {
                        routeOverlay.findViewById<TextView>(R.id.title2).visibility = View.GONE
                        routeOverlay.findViewById<TextView>(R.id.description2).visibility = View.GONE
                    }
                })
                .build()
        )

        // Each step animates for 1000 ms on a decelerating curve. The presenter learns the tour is
        // over through onEnded.
        val spotlight = Spotlight.Builder(this)
            .setTargets(targets)
            .setBackgroundColor(R.color.walkthrough_background_color)
            .setDuration(1000L)
            .setAnimation(DecelerateInterpolator(2f))
            .setOnSpotlightListener(object : OnSpotlightListener {
                override fun onStarted() {
                    Timber.i("spotlight is started")

                }

                override fun onEnded() {
                    presenter.onWalkthroughEnded()
                }
            })
            .build()

        // The route overlay is the last step, so its close button and background end the tour; the
        // earlier overlays advance to the next target instead.
        routeOverlay.findViewById<View>(R.id.close).setOnClickListener { spotlight.finish() }
        routeOverlay.findViewById<View>(R.id.container).setOnClickListener { spotlight.finish() }
        ectsOverlay.findViewById<View>(R.id.close).setOnClickListener { spotlight.next() }
        ectsOverlay.findViewById<View>(R.id.container).setOnClickListener { spotlight.next() }
        destinationOverlay.findViewById<View>(R.id.close).setOnClickListener { spotlight.next() }
        destinationOverlay.findViewById<View>(R.id.container).setOnClickListener { spotlight.next() }

        spotlight.start()
    }

    override fun showWalkthrough(step: Int) {

    }

    override fun navBack() {
    }

    override fun onBackPressed() {
    }


    override fun showBeacon() {
        openFragment(FRAGMENT_TAG_BEACON)
    }

    override fun showGroups() {
        openFragment(FRAGMENT_TAG_GROUPS)
    }

    override fun showMap() {
        openFragment(FRAGMENT_TAG_MAP)
    }

    override fun showMenu() {
        openFragment(FRAGMENT_TAG_MENU)
    }

    /**
     * Adds each fragment with add rather than replace, so opened tabs stack in the container, and
     * records it on the back stack under its tag. Reopening an existing tag calls
     * popBackStackImmediate with flag 0, which pops the entries above the named one but keeps it.
     * Example: after opening map and then routes, the stack is [map, routes]. Opening map again
     * pops routes, reversing its add and removing it, so routes is created anew next time.
     */
    private fun openFragment(tag: String, args: Bundle? = null) {
        Timber.i("[MainActivity::openFragment]: Back stack entry count: ${supportFragmentManager.backStackEntryCount}")

        var fragment = supportFragmentManager.findFragmentByTag(tag)

        if (fragment == null) {
            Timber.i("[MainAcivity::openFragment]: Fragment '$tag' not created. Creating new instance.")

            fragment = createFragmentInstanceByTag(tag)
            currentFragment = fragment

            if (fragment == null) {
                Timber.e("[MainActivity::openFragment]: Invalid fragment tag '$tag'")
            } else {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.add(R.id.container, fragment, tag)
                transaction.addToBackStack(tag)
                // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
                // after onSaveInstanceState; in exchange, the change may be lost if state is
                // restored.
                transaction.commitAllowingStateLoss()
            }

        } else {
            Timber.i("[MainAcivity::openFragment]: Fragment '$tag' is already loaded. Restore from back stack.")
            currentFragment = fragment
            // Runs synchronously, so the back stack is already updated when openFragment returns.
            supportFragmentManager.popBackStackImmediate(tag, 0) // Load from back stack
        }
    }

    /**
     * Each call makes a new fragment and overwrites the matching typed field, so those fields
     * point at the newest instance. An unknown or null tag returns null and leaves every field
     * untouched.
     */
    private fun createFragmentInstanceByTag(tag: String?): Fragment? {
        if (tag == FRAGMENT_TAG_MAP) {
            mapFragment = MapFragment()
            return mapFragment
        } else if (tag == FRAGMENT_TAG_MENU) {
            menuFragment = MenuFragment()
            return menuFragment
        } else if (tag == FRAGMENT_TAG_ROUTES) {
            routesFragment = RoutesFragment()
            return routesFragment
        } else if (tag == FRAGMENT_TAG_GROUPS) {
            groupsFragment = GroupsFragment()
            return groupsFragment
        } else if (tag == FRAGMENT_TAG_BEACON) {
            beaconFragment = BeaconFragment()
            return beaconFragment
        }
        return null
    }

    /**
     * Permission results are passed only to currentFragment, the fragment opened last.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        currentFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Does nothing until the map tab has been created.
     */
    override fun startLocation() {
        mapFragment?.startLocation()
    }

    /**
     * Other orientation values, such as undefined, are ignored. For landscape and portrait alike,
     * the map fragment adapts first and then the presenter is told.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Timber.i("[MainActivity::onConfigurationChanged]: landscape")
            mapFragment?.onOrientationLandscapeChanged()
            presenter.onOrientationLandscapeChanged()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Timber.i("[MainActivity::onConfigurationChanged]: portrait")
            mapFragment?.onOrientationPortraitChanged()
            presenter.onOrientationPortraitChanged()
        }
    }

    /**
     * Landscape hides the bottom bar by sliding and fading it out, then lets the map adjust.
     */
    override fun setLandscapeMode() {
        slideToBottom(bottomBar, true)
        mapFragment?.setLandscapeMode()
    }

    override fun setPortraitMode() {
        restoreFromBottom(bottomBar, true)
        mapFragment?.setPortraitMode()
    }

    /**
     * With hide, the view is first made visible and opaque so the animation starts from a shown
     * state. It then slides down by its own height while fading, and is set to GONE at the end to
     * free its layout space. For example, a 56 px bar moves to translationY 56 over 1000 ms.
     * Without hide it only slides, staying visible at its current alpha.
     */
    fun slideToBottom(view: View, hide: Boolean) {
        if (hide) {
            view.visibility = View.VISIBLE
            view.alpha = 1f

            view
                .animate()
                .setDuration(SLIDING_TRANSITION_DURATION)
                .translationY(view.height.toFloat())
                .alpha(0f)
                .setListener(object : AnimatorEndListener() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = View.GONE
                    }
                })
        } else {
            view
                .animate()
                .setDuration(SLIDING_TRANSITION_DURATION)
                .translationY(view.height.toFloat())
        }
    }

    /**
     * Reverses slideToBottom by animating translationY back to 0. With hide, alpha is set to 1
     * before animating, so the bar reappears at once and only slides up. Without hide, neither
     * visibility nor alpha is touched.
     */
    fun restoreFromBottom(view: View, hide: Boolean) {
        if (hide) {
            view.visibility = View.VISIBLE
            view.alpha = 1f

            view
                .animate()
                .setDuration(SLIDING_TRANSITION_DURATION)
                .translationY(0f)
                .alpha(1f)
                .setListener(object : AnimatorEndListener() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = View.VISIBLE
                    }
                })
        } else {
            view
                .animate()
                .setDuration(SLIDING_TRANSITION_DURATION)
                .translationY(0f)
        }
    }

    /**
     * Lets other classes re-run the resume steps outside the normal lifecycle: the pending
     * notification and deeplink checks, the screen-on setting and receiver registration.
     */
    fun resume() {
        onResume()
    }

    override fun showRoutes() {
        openFragment(FRAGMENT_TAG_ROUTES)
    }

    /**
     * Shows an error-styled alert titled with alert_error; showNotReachableError reuses it with
     * the no-connection text.
     */
    override fun showError(message: String) {
        Yalert.error(this)
            .setTitle(getString(R.string.alert_error))
            .setMessage(message)
            .show()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showNotificationPushIdError() {
        showError("TODO: showNotificationPushIdError")
    }

    /**
     * Opening the notification from the summary dialog is handed to the presenter along with the
     * same notification.
     */
    override fun showNotification(notification: Notification) {
        DialogNotificationSummary(
            this,
            notification,
            object : DialogNotificationSummary.ClickListener {
                override fun onOpen() {
                    presenter.onOpenNotification(notification)
                }
            }
        ).show()
    }

    /**
     * The null check keeps at most one sheet open. The 500 ms sleep runs on the calling thread
     * before the sheet is created, and onClose clears the field so a later call can show a new
     * sheet.
     */
    override fun showEctsSheet(restartTimer: Boolean) {
        Timber.i("ECTS: showEctsSheet in background")
        if (ectsSheet == null) {
            Thread.sleep(500)
            ectsSheet = EctsSheetFragment.createInstance(
                restartTimer = restartTimer,
                object : EctsSheetFragment.EctsSheetListener {
                    override fun onClose() {
                        ectsSheet = null
                    }

                }
            )
            ectsSheet?.show(supportFragmentManager, "ECTS")
        }
    }

    override fun showFinishTravelDialog(listener: DialogFinishTravel.DialogFinishTravelListener) {
        if (applicationContext == null) {
            return
        }
        DialogFinishTravel(this, listener).show()
    }

    /**
     * onCall opens the dialer prefilled with the number, which ACTION_DIAL does without any call
     * permission; a null number does nothing. onLocate moves the map if the map tab exists.
     */
    override fun showGroupNotification(notification: Notification) {
        DialogMapNotification(
            this, notification, object : DialogMapNotification.ClickListener {
                override fun onCall(phone: String?) {
                    phone?.let {
                        startActivity(
                            Intent(
                                Intent.ACTION_DIAL,
                                Uri.parse("tel:" + phone)
                            )
                        )
                    }
                }

                override fun onLocate(location: Location) {
                    mapFragment?.navigationToLocation(location)
                }
            }
        ).show()
    }

    /**
     * Logs a view event with the notification id as a string, then opens its url in a web sheet.
     * The url must be non-null, or the !! throws.
     */
    override fun showMarketingNotification(notification: Notification) {
        MixPanelAnalyticsService.track(
            MixPanelAnalyticsService.AnalyticsEventType.VIEW_NOTIFICATION_GLOBAL.value,
            hashMapOf("id" to notification.id.toString())
        )

        WebviewSheetFragment
            .createInstance(notification.url!!)
            .show(supportFragmentManager, "TAG")
    }

    /**
     * Switches to the map tab through the presenter first, then asks the map fragment, if one
     * exists, to import.
     */
    override fun importRoute() {
        presenter.onMapClick()
        mapFragment?.importRoute()
    }

    /**
     * Forwarded to the map fragment only; does nothing before the map tab exists.
     */
    fun notifyGroupChanged() {
        mapFragment?.notifyGroupChanged()
    }

    /**
     * The presenter is told before the beacon fragment, which is refreshed only if it has been
     * created.
     */
    fun notifyBeaconChanged() {
        presenter.onBeaconChanged()
        beaconFragment?.onNotifyBeaconChanged()
    }

    override fun showBeaconDisabled() {
        runOnUiThread { bottomBar.clearBadge(4) }
    }

    override fun showBeaconEnabled() {
        runOnUiThread { bottomBar.setBadge(4) }
    }

    /**
     * Only a MapFragment held as currentFragment is told when the window regains focus; losing
     * focus is ignored.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            when (currentFragment) {
                is MapFragment -> (currentFragment as MapFragment?)?.onFocusChanged()
            }
        }
    }
}
