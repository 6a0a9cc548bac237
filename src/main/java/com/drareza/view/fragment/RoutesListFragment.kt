/*
 * Shows one tab's routes in a RecyclerView that loads page by page, and switches to an empty-state
 * panel whose title, message and plan button depend on which empty case the presenter reports. The
 * view is built once; a RoutesListPresenter is then created with the tab id from the arguments.
 * List taps, share and remove taps, the plan button and load-more events go to the presenter,
 * which calls back through the IView methods to fill, clear or page the list. Results from the
 * route screens this fragment opens come back through onActivityResult and can refresh the list or
 * start an import.
 */
package com.drareza.view.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.RoutesListContract
import com.drareza.model.entity.Route
import com.drareza.model.interactor.RouteInteractor
import com.drareza.presenter.RoutesListPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.view.activity.CreateRouteActivity
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.RouteActivity
import com.drareza.view.adapter.BaseAdapter
import com.drareza.view.adapter.RouteAdapter

import es.dalvavan.yalert.Yalert

import ru.alexbykov.nopaginate.paginate.Paginate
import ru.alexbykov.nopaginate.paginate.PaginateBuilder

import timber.log.Timber

class RoutesListFragment : Fragment(), RoutesListContract.IView {

    companion object {
        /**
         * The tab id is stored under "tabId". onCreateView, setupList and navToRouteDetails read
         * it back, so the fragment needs arguments set this way.
         */
        fun createInstance(tabId: Int): RoutesListFragment {
            Timber.i("[RoutesListFragment::createInstance]: tabId = $tabId")
            val fragment = RoutesListFragment()
            val bundle = Bundle()
            bundle.putInt("tabId", tabId)
            fragment.arguments = bundle
            return fragment
        }
    }

    lateinit var presenter: RoutesListContract.IPresenter
    /**
     * Cached root view; because of it, returning to the fragment reuses the same list, adapter and
     * presenter.
     */
    var theView: View? = null
    var mainActivity: MainActivity? = null
    lateinit var list: RecyclerView
    lateinit var layoutEmpty: LinearLayout
    lateinit var textTitle: TextView
    lateinit var textDescription: TextView
    lateinit var buttonPlan: Button
    var paginate: Paginate? = null
    var adapter: RouteAdapter? = null

    //region OVERRIDES

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Only the first call inflates and wires everything, so presenter.init runs once per
        // fragment instance.
        if (theView == null) {
            try {
                theView = inflater.inflate(R.layout.layout_routes_list, container, false)
            } catch(e: InflateException) {
                Timber.e("[RoutesListFragment::onCreateView]: inflate exception: ${e.message}")
            }
            val v = theView!!
            list = v.findViewById(R.id.list)
            layoutEmpty = v.findViewById(R.id.layoutEmpty)
            textTitle = v.findViewById(R.id.textTitle)
            textDescription = v.findViewById(R.id.textDescription)
            buttonPlan = v.findViewById(R.id.buttonPlan)
            // setupList runs before presenter is assigned. The click lambdas only read presenter
            // when they run, which is after the assignment below.
            setupList()
            buttonPlan.setOnClickListener { presenter.onPlanClick() }

            // Iniciamos el presenter
            presenter = RoutesListPresenter(this, RouteInteractor(Injection.injectRouteRepository()))
            presenter.init(arguments!!.getInt("tabId"))
        }

        return theView
    }

    override fun onResume() {
        super.onResume()
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.TAB_ROUTES.value)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is any other activity; mainActivity is
        // later used by importRoute.
        mainActivity = context as MainActivity
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both navToRouteGenerator and navToRouteDetails start activities with this request code,
        // so results from both screens arrive here. The two flags are checked separately, so one
        // result can refresh the list and then start an import.
        if (requestCode == Constant.REQUEST_ROUTE_DETAILS && resultCode == Activity.RESULT_OK
                && data != null && data.extras != null) {
            if (data.extras!!.getBoolean("refresh")) {
                updateList()
            }
            if (data.extras!!.getBoolean("import")) {
                presenter.onImportRoute()
            }
        }
    }

    override fun onDestroy() {
        // Unbinds the current Paginate before the fragment is torn down; the null-safe call covers
        // the case where setupList never built one.
        paginate?.unbind()
        super.onDestroy()
    }

    //endregion

    //region PRIVATE FUNCS

    private fun setupList() {
        // Without an activity or arguments, nothing is rebuilt and the old adapter and paginate
        // stay in place.
        if (activity != null && arguments != null) {
            Timber.i("[RoutesListFragment::setupList]")
            // A rebuilt list gets a new Paginate, so the one before stops listening to the list.
            paginate?.unbind()
            // The shared flag comes from the tab id and is passed to the adapter.
            val isShared = arguments!!.getInt("tabId") == Constant.TAB_SHARED
            // Each call makes a new adapter that starts with an empty list. This is how clearList
            // drops every loaded route.
            adapter = RouteAdapter(activity!!, isShared, arrayListOf(),
                    object : BaseAdapter.OnClickListener<Route> {
                        override fun onClick(element: Route) {
                            presenter.onRouteClick(element)
                        }
                    },
                    object : RouteAdapter.OnRouteClickListener {
                        override fun onShareClick(route: Route) {
                            presenter.onShareRouteClick(route)
                        }

                        override fun onRemoveClick(route: Route) {
                            presenter.onRemoveRouteClick(route)
                        }
                    })
            list.adapter = adapter
            // The threshold of 1 makes the list ask the presenter for the next page when scrolling
            // gets within one item of the end.
            paginate = PaginateBuilder()
                    .with(list)
                    .setOnLoadMoreListener { presenter.onLoadNextPage() }
                    .setLoadingTriggerThreshold(1)
                    .build()
        } else {
            Timber.i("[RoutesListFragment::setupList]: Activity is null")
        }
    }

    //endregion

    //region IView

    override fun clearList() {
        Timber.i("[RoutesListFragment::clearList]")
        // Rebuilding also creates a new Paginate, so a no-more-items state set by setNoMoreRoutes
        // does not carry over to the new list.
        setupList()
    }

    override fun showEmpty() {
        if (activity == null) {
            Timber.i("[RoutesListFragment::showEmpty]: activity not ready")
            return
        }
        Timber.i("[RoutesListFragment::showEmpty]")
        // Shared by the three empty variants below, after each has set its own texts.
        layoutEmpty.visibility = View.VISIBLE
        list.visibility = View.GONE
    }

    override fun showEmptyRoutes() {
        if (activity == null) {
            Timber.i("[RoutesListFragment::showEmptyRoutes]: activity not ready")
            return
        }
        // No routes at all: the plan button is hidden.
        textTitle.text = getString(R.string.TravelContainerVC_no_routes_title)
        textDescription.text = getString(R.string.TravelContainerVC_no_routes_message)
        buttonPlan.visibility = View.GONE
        showEmpty()
    }

    override fun showEmptyPlan() {
        if (activity == null) {
            Timber.i("[RoutesListFragment::showEmptyPlan]: activity not ready")
            return
        }
        textTitle.text = getString(R.string.TravelContainerVC_no_planified_title)
        textDescription.text = getString(R.string.TravelContainerVC_no_planified_message)
        // Only this empty case shows the plan button, whose click goes to presenter.onPlanClick.
        buttonPlan.visibility = View.VISIBLE
        showEmpty()
    }

    override fun showEmptyShared() {
        if (activity == null) {
            Timber.i("[RoutesListFragment::showEmptyShared]: activity not ready")
            return
        }
        textTitle.text = getString(R.string.TravelContainerVC_no_shared_title)
        textDescription.text = getString(R.string.TravelContainerVC_no_shared_message)
        // Shared tab empty case: the plan button is hidden.
        buttonPlan.visibility = View.GONE
        showEmpty()
    }

    override fun showRoutes(routes: List<Route>) {
        if (activity == null) {
            Timber.i("[RoutesListFragment::showRoutes]: activity not ready")
            return
        }
        Timber.i("[RoutesListFragment::showRoutes]: ${routes.size}")
        layoutEmpty.visibility = View.GONE
        list.visibility = View.VISIBLE
        // ArrayList(routes) hands the adapter its own copy of the presenter's list.
        adapter?.addItems(ArrayList(routes))
    }

    override fun showLoading(value: Boolean) {
        paginate?.showLoading(value)
    }

    override fun setNoMoreRoutes() {
        Timber.i("[RoutesListFragment::setNoMoreRoutes]")
        // Hides the loading row first, then tells paginate there are no more items.
        paginate?.showLoading(false)
        paginate?.setNoMoreItems(true)
    }

    override fun showError(message: String) {
        // When the fragment is detached, the error message is dropped without being shown.
        if (activity != null && context != null) {
            Yalert.error(activity!!)
                    .setTitle(R.string.alert_error)
                    .setMessage(message)
                    .show()
        }
    }

    override fun showNotReachableError() {
        // Reuses showError, so the no-connection message follows the same detached check.
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showRemoveDialog(route: Route) {
        // Confirming calls presenter.removeRoute. Cancelling first tells the presenter through
        // onCancelRemove, then dismisses the dialog.
        AlertDialog.Builder(context)
                .setMessage(getString(R.string.TravelContainerVC_delete_route))
                .setPositiveButton(getString(R.string.Common_yes_delete), { _, _ -> presenter.removeRoute(route) })
                .setNegativeButton(getString(R.string.Common_cancelar), { dialog, _ ->
                    presenter.onCancelRemove(route)
                    dialog.dismiss()
                })
                .show()
    }

    override fun shareRoute(routeName: String?, url: String) {

        val context = context
        if (context == null) {
            Timber.e("[RoutesListFragment::shareRoute]: context not found")
            return
        }
        var text = resources.getString(R.string.TravelDetailsVC_share_travel_text)
        // A null or empty name is left out. With the name "Coast" the text becomes "<share text>:
        // Coast <url>"; without a name it is "<share text> <url>".
        if (routeName?.isNotEmpty() == true) {

            text += ": $routeName"
        }

        // Añadimos el deep link
        text += " $url"

        // Creamos el share
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.type = "text/plain"
        // The chooser is given a null title and is started from the local context that was checked
        // above.
        context.startActivity(Intent.createChooser(shareIntent, null))
    }

    override fun importRoute() {
        // Does nothing when the fragment is not attached to a MainActivity.
        mainActivity?.importRoute()
    }

    override fun navToRouteGenerator() {
        if (activity != null) {
            val intent = Intent(activity, CreateRouteActivity::class.java)
            // Started for a result so that a refresh or import request from the creator reaches
            // onActivityResult.
            startActivityForResult(intent, Constant.REQUEST_ROUTE_DETAILS)
        }
    }

    override fun navToRouteDetails(route: Route) {
        val intent = Intent(activity!!, RouteActivity::class.java)
        // RouteActivity receives the route id and the tab id. The slide animation is set right
        // after the activity starts, so it applies to this transition.
        intent.putExtra("routeId", route.id)
        intent.putExtra("tabId", arguments!!.getInt("tabId"))
        startActivityForResult(intent, Constant.REQUEST_ROUTE_DETAILS)
        activity!!.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    //endregion

    fun filter(text: String) {
        // Does nothing until setupList has built an adapter.
        adapter?.filter?.filter(text)
    }

    fun updateList() {
        // The presenter reloads the list. onActivityResult also calls this when a result asks for
        // a refresh.
        presenter.refreshList()
    }
}
