/*
 * Defines the contract for editing a saved route. The presenter is started with a route id and a
 * tab id, saves the edited fields, shows info and runs a confirm-then-remove sequence. The view
 * fills the form from a Route and closes with a flag saying whether the route was removed.
 */
package com.drareza.contract

import com.drareza.model.entity.Route

interface EditRouteContract {
    interface IPresenter {

        /**
         * tabId is passed alongside routeId, so the presenter knows which list tab the route was
         * opened from.
         */
        fun init(routeId: Int, tabId: Int)

        /**
         * Name and description are non-null; type is an integer code.
         */
        fun onSaveClick(name: String, type: Int, description: String, isPublic: Boolean)

        fun onAddDescriptionClick()

        fun onInfoClick()

        /**
         * Removal takes two steps: this asks the view to show showRemoveDialog. Only after that
         * does removeRoute or onCancelRemove follow.
         */
        fun onRemoveClick()

        fun removeRoute()

        fun onCancelRemove()
    }

    interface IView {

        /**
         * The removed flag tells the caller whether the route no longer exists, so it can refresh.
         */
        fun close(removed: Boolean)

        fun showData(route: Route)

        fun showNotReachableError()

        fun showError(message: String)

        fun showDescription(description: String)

        fun showDescriptionBox()

        fun showInfoDialog()

        fun showRemoveDialog()
    }
}
