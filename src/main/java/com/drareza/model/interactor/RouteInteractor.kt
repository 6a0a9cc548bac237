/*
 * Sits between callers and an IRouteRepository. Each public method passes a request to the
 * repository with a success and an error callback, updates a shared route cache on success and
 * then reports to a listener interface. Errors follow one rule in every method: the code
 * Constant.ERROR_NOT_REACHABLE goes to onNotReachable, and any other code goes to onError with the
 * repository's message. The cache lives in the companion object, so all instances share the same
 * lists and single-route slots, which findRouteById and updateSingleRoute read and rewrite by tab
 * id. Several actions also send analytics or KPI events before the request is made.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.entity.KpiActionType
import com.drareza.model.entity.Point
import com.drareza.model.entity.Route
import com.drareza.model.entity.ShareRouteLink
import com.drareza.model.repository.IRouteRepository
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.model.entity.MarkerType
import com.drareza.util.KmlParser
import timber.log.Timber

/**
 * Holds no state besides the repository; every cache write in this class goes to the companion
 * object below.
 */
class RouteInteractor(private val routeRepository: IRouteRepository) {

    // Cache
    companion object Cache {
        /**
         * Companion-object fields are shared by every RouteInteractor instance. myRoutes grows
         * page by page in getMyRoutes, while sharedRoutes and plannedRoutes are replaced whole by
         * their fetch methods and then edited in place by follow, remove and generate.
         */
        var myRoutes : ArrayList<Route> = arrayListOf()
        var sharedRoutes : ArrayList<Route> = arrayListOf()
        var plannedRoutes : ArrayList<Route> = arrayListOf()

        /**
         * Each slot keeps only the latest result: searchedRoute comes from searchRoute,
         * drarezaTravel from getDrarezaTravel or getPublicTravel, and travel is what findRouteById
         * returns for any tab it does not list.
         */
        var searchedRoute : Route? = null
        var drarezaTravel : Route? = null
        var travel : Route? = null

        var importRoute : Route? = null
        var generatedRoute : Route? = null
    }

    // INTERFACES

    interface GenericListener {
        /**
         * Every error callback in this class calls one of these two, so a listener must implement
         * both in addition to its own success method.
         */
        fun onError(message : String)
        fun onNotReachable()
    }

    interface OnGetMyRoutesListener : GenericListener{
        fun onMyRoutesSuccess(routes : List<Route>)
    }

    interface OnGetPlannedRoutesListener : GenericListener{
        fun onPlannedRoutesSuccess(routes : List<Route>)
    }

    interface OnGetFollowingRoutesListener : GenericListener{
        fun onFollowingRoutesSuccess(routes : List<Route>)
    }

    interface OnGetPointsListener : GenericListener{
        fun onPointsSuccess(points : List<Point>)
    }

    interface OnSearchRouteListener : GenericListener{
        fun onRouteSuccess(route : Route)
    }

    interface OnEditRouteListener : GenericListener{
        fun onEditSuccess(route : Route)
    }

    interface OnRemoveRouteListener : GenericListener{
        fun onRemoveSuccess()
    }

    interface OnShareRouteListener : GenericListener{
        fun onShareSuccess(link: ShareRouteLink)
    }

    interface OnFollowRouteListener : GenericListener{
        fun onFollowRoute(route : Route)
    }
    interface OnGetDrarezaTravelListener : GenericListener{
        fun onGetTravel(route : Route)
    }
    interface OnGetPublicTravelListener : GenericListener{
        fun onGetPublicTravel(route : Route)
    }
    interface GenerateRouteListener : GenericListener{
        fun onRouteGenerated(route : Route)
    }




    // METHODS
    fun getMyRoutes(page:Int, onGetMyRoutesListener: OnGetMyRoutesListener){
        // A null route list from the repository is treated as empty, both for the cache and for
        // the listener.
        routeRepository.getMyRoutes(page, fun(routes){
            Timber.i("[RouteInteractor::getMyRoutes]: Page $page; Routes = $routes")
            // Pages are appended rather than replacing the cache, and addAll does not check ids,
            // so fetching the same page twice adds its routes twice; the sort then keeps the whole
            // accumulated list in ascending id order.
            myRoutes.addAll(routes ?: emptyList())
            myRoutes.sortBy { it.id }
            // The listener receives only the routes of this page, not the accumulated cache.
            onGetMyRoutesListener.onMyRoutesSuccess(routes ?: emptyList())
        }, fun(code, message){
            Timber.e("[RouteInteractor::getMyRoutes]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                onGetMyRoutesListener.onNotReachable()
            }else{
                onGetMyRoutesListener.onError(message)
            }
        })
    }

    fun getPlannedRoutes(listener: OnGetPlannedRoutesListener){
        routeRepository.getGeneratedRoutes(fun(routes){
            Timber.i("[RouteInteractor::getPlannedRoutes]: Routes = $routes")
            // Replaces the planned cache with a fresh copy, so routes removed on the server
            // disappear here on the next fetch.
            plannedRoutes = ArrayList(routes)
            plannedRoutes.sortByDescending { it.date }
            // Unlike the other fetches, the listener gets the cache list itself, already sorted
            // newest date first.
            listener.onPlannedRoutesSuccess(plannedRoutes)
        }, fun(code, message){
            Timber.e("[RouteInteractor::getPlannedRoutes]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    fun getFollowingRoutes(listener: OnGetFollowingRoutesListener){
        routeRepository.getFollowingRoutes(fun(routes){
            Timber.i("[RouteInteractor::getFollowingRoutes]: Routes = $routes")
            // The cache copy is sorted by id, but the listener receives the repository list in its
            // original order, which the sort does not touch.
            sharedRoutes = ArrayList(routes)
            sharedRoutes.sortBy { it.id }
            listener.onFollowingRoutesSuccess(routes)
        }, fun(code, message){
            Timber.e("[RouteInteractor::getFollowingRoutes]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    fun getPoints(route : Route, listener: OnGetPointsListener){

        // Only MADE and PLANNED routes load points; for any other track type nothing is requested
        // and no listener method is called.
        when (route.typeTrack) {
            Route.TypeTrack.MADE -> {
                routeRepository.getPoints(route.id, fun(points){
                    Timber.i("[RouteInteractor::getPoints]: Points (${points.size}) = $points")
                    // The stored points are a reversed copy: a repository list [a, b, c] becomes
                    // route.points [c, b, a], while the listener still gets [a, b, c].
                    route.points = ArrayList(points)
                    route.points.reverse()
                    listener.onPointsSuccess(points)
                }, fun(code, message){
                    Timber.e("[RouteInteractor::getPoints]: Code error = $code; Message = $message")
                    if(code == Constant.ERROR_NOT_REACHABLE){
                        listener.onNotReachable()
                    }else{
                        listener.onError(message)
                    }
                })
            }
            Route.TypeTrack.PLANNED -> {
                // gpx is force-unwrapped, so a planned route without a gpx value throws before the
                // repository is called.
                routeRepository.getKml(route.gpx!!, fun(file){
                    Timber.i("[RouteInteractor::getPoints]: File = ${route.gpx} (${file.size} bytes)")
                    val parser = KmlParser(file)
                    val points = parser.parse()
                    // All three lists are reset before sorting the markers, so loading the same
                    // route again does not add markers twice.
                    route.points = ArrayList()
                    route.stops = ArrayList()
                    route.waypoints = ArrayList()
                    // COORDINATE markers become the track, WAYPOINT markers become waypoints, and
                    // every other marker type is treated as a stop.
                    points.forEach {
                        if ( it.type == MarkerType.COORDINATE ) {
                            route.points.add(it)
                        }
                        else if ( it.type == MarkerType.WAYPOINT ) {
                            route.waypoints.add(it)
                        }
                        else {
                            route.stops.add(it)
                        }
                    }

                    // The listener receives the full parsed list, waypoints and stops included,
                    // not just route.points.
                    listener.onPointsSuccess(points)
                }, fun(code, message){
                    Timber.e("[RouteInteractor::getPoints]: Code error = $code; Message = $message")
                    if(code == Constant.ERROR_NOT_REACHABLE){
                        listener.onNotReachable()
                    }else{
                        listener.onError(message)
                    }
                })
            }
            else -> {}
        }
    }

    fun searchRoute(code: String, listener: OnSearchRouteListener) {
        routeRepository.searchRoute(code, fun(route){
            Timber.i("[RouteInteractor::searchRoute]: Route = $route")
            // Overwrites the previous search result; findRouteById returns this slot for the
            // search tab whatever id it is given.
            searchedRoute = route
            listener.onRouteSuccess(route)
        }, fun(code, message){
            Timber.e("[RouteInteractor::searchRoute]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    fun editRoute(route: Route, tabId : Int, listener: OnEditRouteListener){
        // Analytics events are sent before the request, so they are recorded even when the edit
        // later fails; the shared event is sent only for public routes.
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_SAVE_ROUTE.value, hashMapOf("id" to route.id.toString()))
        if(route.isPublic){
            MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_ROUTE_SHARED.value, hashMapOf("id" to route.id.toString(), "type" to route.typeTrackFormatted))
        }
        // A null name or comment is sent as an empty string, while typeTour is force-unwrapped and
        // throws when null.
        routeRepository.editRoute(route.id, route.name ?: "", route.typeTour!!.value, route.typeTrackFormatted, route.comment ?: "", route.isPublic, fun(edited){
            Timber.i("[RouteInteractor::editRoute]: Success")
            // The cache is updated with the caller's route object, not with the value the
            // repository returns, and the listener gets that same object.
            updateSingleRoute(route, tabId)
            listener.onEditSuccess(route)
        }, fun(code, message){
            Timber.e("[RouteInteractor::editRoute]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    fun removeRoute(route: Route, following: Boolean, listener: OnRemoveRouteListener) {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_REMOVE_ROUTE.value, hashMapOf("id" to route.id.toString()))
        // The following flag decides first: a followed route is always removed as shared whatever
        // its track type; otherwise only MADE and PLANNED routes are removed, and other types do
        // nothing and never call the listener.
        if (following) {
            removeSharedRoute(route, listener)
        } else when (route.typeTrack) {
            Route.TypeTrack.MADE -> removeMadeRoute(route, listener)
            Route.TypeTrack.PLANNED -> removePlannedRoute(route, listener)
            else -> {}
        }
    }

    private fun removeMadeRoute(route: Route, listener: OnRemoveRouteListener){
        routeRepository.removeMadeRoute(route.id, fun(removed){
            Timber.i("[RouteInteractor::removeMadeRoute]: Success")
            // List.remove matches by equality and drops only the first match; the cache is changed
            // only after the server confirms.
            myRoutes.remove(route)
            listener.onRemoveSuccess()
        }, fun(code, message){
            Timber.e("[RouteInteractor::removeMadeRoute]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    private fun removePlannedRoute(route: Route, listener: OnRemoveRouteListener){
        routeRepository.removePlannedRoute(route.id, fun(removed){
            Timber.i("[RouteInteractor::removePlannedRoute]: Success")
            plannedRoutes.remove(route)
            listener.onRemoveSuccess()
        }, fun(code, message){
            Timber.e("[RouteInteractor::removePlannedRoute]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    private fun removeSharedRoute(route: Route, listener: OnRemoveRouteListener){
        routeRepository.removeSharedRoute(route.id, route.typeTrackFormatted, fun(removed){
            Timber.i("[RouteInteractor::removeSharedRoute]: Success")
            sharedRoutes.remove(route)
            listener.onRemoveSuccess()
        }, fun(code, message){
            Timber.e("[RouteInteractor::removeSharedRoute]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    fun shareRoute(route: Route, listener: OnShareRouteListener){
        // The KPI event depends on the track type: MADE and PLANNED each have their own event, and
        // other types send none, while the analytics event below is always sent.
        if(route.typeTrack == Route.TypeTrack.MADE) KpiActionInteractor.registerEvent(
            KpiActionType.KPI_ACTION_SHARE_TRAVEL, route.id.toString())
        else if(route.typeTrack == Route.TypeTrack.PLANNED) KpiActionInteractor.registerEvent(
            KpiActionType.KPI_ACTION_SHARE_TRAVEL_GENERATED, route.id.toString())
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_SHARE_ROUTE.value, hashMapOf("id" to route.id.toString()))
        // A successful share is passed straight to the listener without logging or caching the
        // link.
        routeRepository.shareRoute(route.id, route.typeTrackFormatted, fun(link: ShareRouteLink){
            listener.onShareSuccess(link)
        }, fun(code, message){
            Timber.e("[RouteInteractor::shareRoute]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    fun followRoute(hash : String, listener: OnFollowRouteListener){
        routeRepository.followRoute(hash, fun(route){
            // Appended without sorting, so sharedRoutes is out of id order until the next
            // getFollowingRoutes replaces it.
            sharedRoutes.add(route)
            listener.onFollowRoute(route)
        }, fun(code, message){
            Timber.e("[RouteInteractor::followRoute]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    fun getDrarezaTravel(hash: String, listener: OnGetDrarezaTravelListener){
        routeRepository.getDrarezaTravel(hash, fun(route){
            // findRouteById returns this slot for the drareza-travel tab.
            drarezaTravel = route
            listener.onGetTravel(route)
        }, fun(code, message){
            Timber.e("[RouteInteractor::getDrarezaTravel]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    fun getPublicTravel(hash : String, type: String, listener: OnGetPublicTravelListener){
        routeRepository.getPublicTravel(hash, type, fun(route){
            // Public travel is cached in the same slot as drareza travel, so the later call
            // overwrites the earlier one.
            drarezaTravel = route
            listener.onGetPublicTravel(route)
        }, fun(code, message){
            Timber.e("[RouteInteractor::getPublicTravel]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }

    /**
     * Looks up a route in the cache for a tab. Planned, my-routes and shared tabs scan their list
     * by id and return null when nothing matches. Search and drareza-travel tabs return their
     * single cached route without checking the id, and any other tab value returns travel, which
     * may also be null.
     */
    fun findRouteById(routeId: Int, type: Int): Route? {
        // Only the three list tabs fall through to the scan below; every other branch returns
        // early.
        var routes = emptyList<Route>()

        when (type) {
            Constant.TAB_PLANNED -> routes = plannedRoutes
            Constant.TAB_MYROUTES -> routes = myRoutes
            Constant.TAB_SHARED -> routes = sharedRoutes
            Constant.TAB_SEARCH -> {
                return searchedRoute
            }
            Constant.TAB_GASBIKERTRAVEL -> {
                return drarezaTravel
            }
            else -> {
                return travel
            }
        }

        // Returns the first route whose id matches: with type TAB_MYROUTES and routeId 5, the
        // first route in myRoutes with id 5 is returned.
        for(r in routes){
            if(r.id == routeId){
                return r
            }
        }

        return null
    }

    fun updateSingleRoute(route : Route, tabId : Int){
        // For any tab other than planned or my-routes the list stays this new empty list, so the
        // loop below does nothing and no cache changes.
        var list = ArrayList<Route>()

        if ( tabId == Constant.TAB_PLANNED ){
            list = plannedRoutes
        }
        else if ( tabId == Constant.TAB_MYROUTES ){
            list = myRoutes
        }

        // The list holds a reference to the cache, so assigning by index changes the cache itself;
        // every entry with a matching id is replaced, not only the first.
        for ( index : Int in 0 until list.size){
            if ( list[index].id == route.id){
                list[index] = route
            }
        }
    }

    fun generateRoute(route: Route, listener: GenerateRouteListener) {

        Timber.i("Id -> " + route.id)

        // Whether the id is already in the planned cache when the call is made decides both the
        // analytics event and, after success, whether the saved route replaces entries or is
        // appended.
        val cachedRoute = plannedRoutes.find { x ->x.id == route.id}
        if(cachedRoute != null)
            MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_ROUTE_EDITED.value)
        else MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_ROUTE_CREATED.value)

                routeRepository.generateRoute(route, fun(savedRoute){
            Timber.i("[RouteInteractor::generateRoute]: Success")

            // For example, if id 7 is cached, each cached entry with id 7 becomes savedRoute; if
            // the id is not cached, savedRoute is added at the end without re-sorting by date.
            if ( cachedRoute != null) {
                for ( index : Int in 0 until plannedRoutes.size){
                    if ( plannedRoutes[index].id == route.id){
                        plannedRoutes[index] = savedRoute
                    }
                }
            } else {
                plannedRoutes.add(savedRoute)
            }
            listener.onRouteGenerated(savedRoute)
        }, fun(code, message){
            Timber.e("[RouteInteractor::generateRoute]: Code error = $code; Message = $message")
            if(code == Constant.ERROR_NOT_REACHABLE){
                listener.onNotReachable()
            }else{
                listener.onError(message)
            }
        })
    }
}
