/*
 * Edits or deletes one route. `init` loads a copy of the route: positive and negative ids are
 * looked up with `findRouteById` for the given tab, while zero takes the unsaved generated route
 * from `RouteInteractor.Cache`. Form values are applied to that copy only on save and then passed
 * to `editRoute`. Removal goes through the view's confirmation dialog before `removeRoute`. The
 * interactor reports back through the listener methods here, which close the view, passing true
 * only after a removal.
 */
package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.EditRouteContract
import com.drareza.model.entity.Route
import com.drareza.model.interactor.RouteInteractor
import timber.log.Timber

/**
 * Editing class Presenter for editing (saving modifications) a route
 * also has routemanagement Interactor class injected as constructor
 * parameter for managing operations to and from the internal DB.
 */
class EditRoutePresenter(
    val view: EditRouteContract.IView,
    val routeInteractor: RouteInteractor): EditRouteContract.IPresenter,
            RouteInteractor.OnEditRouteListener,
            RouteInteractor.OnRemoveRouteListener {

    var route: Route? = null
    var routeId: Int = -1
    var tabId: Int = -1

    private fun determineFollowingRoute(): Boolean {
        // Routes opened from the shared tab are passed to `removeRoute` as followed routes.
        return tabId == Constant.TAB_SHARED
    }

    override fun onEditSuccess(route: Route) {
        view.close(false)
    }

    override fun onError(message: String) {
        view.showError(message)
    }

    override fun onNotReachable() {
        view.showNotReachableError()
    }

    override fun init(routeId: Int, tabId: Int) {
        Timber.i("[EditRoutePresenter::init]")
        this.routeId = routeId
        this.tabId = tabId
        if(routeId > 0) { // a regular database route
            val storedRoute = routeInteractor.findRouteById(routeId, tabId)
            if (storedRoute != null) {
                // The setters in `onSaveClick` change this copy, not the instance returned by the
                // lookup.
                route = storedRoute.copy()
                if (route != null)
                    view.showData(route!!)
                else
                    Timber.e("[EditRoutePresenter::init]: route id ${this.routeId} not found")
            }
        } else if(routeId == 0) { // a route being generated, not saved yet
            // Zero marks a route still being generated, so the cache is read instead of the
            // database.
            val cached = RouteInteractor.Cache.generatedRoute
            if(cached != null) {
                route = cached.copy()
                if (route != null)
                    view.showData(route!!)
                else
                    Timber.e("[EditRoutePresenter::init]: generated route not found")
            }
        } else { // a created travel
            val storedRoute = routeInteractor.findRouteById(routeId, tabId)
            if(storedRoute != null) {
                route = storedRoute.copy()
                if (route != null)
                    view.showData(route!!)
                else
                    Timber.e("[EditRoutePresenter::init]: created travel not found")
            }
        }
    }

    override fun onSaveClick(name: String, type: Int, description: String, isPublic: Boolean) {
        // If `init` found no route, saving does nothing.
        if(route != null) {
            with(route!!) {
                this.isPublic = isPublic
                // An empty name or description is stored as null, and the numeric type is mapped
                // through `getByValue`.
                this.name = if(name.isEmpty()) null else name
                typeTour = Route.TypeTour.getByValue(type)
                comment = if(description.isNotEmpty()) description else null
                routeInteractor.editRoute(this, tabId, this@EditRoutePresenter)
            }
        }
    }

    override fun onRemoveClick() {
        Timber.i("[EditRoutePresenter::onRemoveClick]")
        // Only asks for confirmation; the deletion itself happens in `removeRoute`.
        view.showRemoveDialog()
    }

    override fun removeRoute() {
        Timber.i("[EditRoutePresenter::removeRoute]")
        // Throws if `init` loaded no route.
        routeInteractor.removeRoute(route!!, determineFollowingRoute(), this)
    }

    override fun onRemoveSuccess() {
        Timber.i("[EditRoutePresenter::onRemoveSuccess]")
        view.close(true)
    }

    override fun onCancelRemove() {
        Timber.i("[EditRoutePresenter::onCancelRemove]")
    }

    override fun onAddDescriptionClick() {
        view.showDescriptionBox()
    }

    override fun onInfoClick() {
        view.showInfoDialog()
    }
}
