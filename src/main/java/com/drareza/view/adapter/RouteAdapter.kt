/*
 * Shows a list of Route rows in a RecyclerView, built on BaseAdapter with the row_route layout,
 * and narrows the list by a case-insensitive search on the route name. The filter builds the
 * matching list off the main thread, and publishResults swaps it into filteredItems and remembers
 * the query. An empty query publishes the items list itself, so filteredItems and items become the
 * same object. addItems relies on that identity to choose between announcing an inserted range and
 * running the last query again. onRenderItem fills each row and wires the card, share and remove
 * taps to the listeners given to the constructor.
 */
package com.drareza.view.adapter

import android.app.Activity
import android.view.View
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.drareza.R
import com.drareza.model.entity.Route
import com.drareza.util.Dater
import timber.log.Timber

/**
 * hideShareButton hides the share icon on every row. routeListener receives share and remove taps,
 * while the onClickListener handed to BaseAdapter receives taps on the whole card.
 */
class RouteAdapter(activity: Activity,
                   val hideShareButton: Boolean,
                   items: ArrayList<Route>,
                   onClickListener: BaseAdapter.OnClickListener<Route>,
                   val routeListener: OnRouteClickListener)
    : BaseAdapter<Route>(activity, items, onClickListener, R.layout.row_route), Filterable {

    /**
     * Looks up every row view once, when the holder is created, so binding a recycled row only
     * assigns values.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var container: CardView = view.findViewById(R.id.container)
        var image: ImageView = view.findViewById(R.id.image)
        var imageGroup: ImageView = view.findViewById(R.id.imageGroup)
        var textGroup: TextView = view.findViewById(R.id.textGroup)
        var textTitle: TextView = view.findViewById(R.id.textTitle)
        var textTime: TextView = view.findViewById(R.id.textTime)
        var textDistance: TextView = view.findViewById(R.id.textDistance)
        var textSpeed: TextView = view.findViewById(R.id.textSpeed)
        var textType: TextView = view.findViewById(R.id.textType)
        var textDate: TextView = view.findViewById(R.id.textDate)
        var buttonShare: ImageView = view.findViewById(R.id.buttonShare)
        var buttonRemove: ImageView = view.findViewById(R.id.buttonRemove)
        var imageTypeTrack: ImageView = view.findViewById(R.id.imageTypeTrack)
    }

    // Last query the filter published, so routes added later are filtered by it too.
    private var lastQuery: CharSequence? = null

    // FILTER
    override fun getFilter(): Filter {
        // Each access builds a new Filter object; its two methods share state only through the
        // adapter's fields.
        return object: Filter() {

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val query = constraint.toString()
                val filtered: ArrayList<Route>

                // An empty query keeps the very items list rather than a copy, which is what lets
                // addItems detect the unfiltered state by reference.
                if (query.isEmpty()){
                    filtered = items!!

                } else {
                    val filteredList = ArrayList<Route>()
                    for (item in items!!) {
                        // Both sides are lower-cased, so "sierra" matches a route named "Sierra
                        // Norte"; a route with a null name never matches a non-empty query.
                        if (item.name != null && item.name!!.toLowerCase().contains(query.toLowerCase())){
                            filteredList.add(item)
                        }
                    }
                    // Only the results are built here, on the filter's worker thread; the
                    // adapter's list is replaced in publishResults.
                    filtered = filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(cs: CharSequence?, result: FilterResults?) {
                // A null result or null values leaves the shown list and lastQuery as they were.
                if (result != null && result.values != null) {
                    // The cast holds because performFiltering always stores an ArrayList<Route> in
                    // values.
                    filteredItems = result.values as ArrayList<Route>
                    lastQuery = cs
                    notifyDataSetChanged()
                }
            }
        }
    }


    override fun onCreateCustomViewHolder(view: View) : RecyclerView.ViewHolder = ViewHolder(view)

    override fun onRenderItem(holder: RecyclerView.ViewHolder, item: Route?, position: Int) {

        // The cast holds because onCreateCustomViewHolder only ever creates this ViewHolder type.
        val hv = holder as ViewHolder

        Timber.i("[RouteAdapter::onRenderItem]")
        // A null item leaves the row's views with whatever a previous bind set.
        item?.let {

            // Route name or no name
            if (item.name != null && item.name!!.length > 0) {
                hv.textTitle.text = item.name
            } else {
                hv.textTitle.text = context!!.getString(R.string.TravelContainerVC_no_title)
            }

            // Date
            hv.textDate.visibility = View.VISIBLE
            // Routes of type MADE take their date from the createdAt text, parsed as yyyy-MM-dd,
            // and hide the date when that text is null or empty. Every other type formats
            // item.date directly. Both paths pass the months string array resource to
            // Dater.humanFormat.
            if (item.typeTrack == Route.TypeTrack.MADE){
                if (item.createdAt != null && item.createdAt!!.isNotEmpty()) {
                    val date = Dater.createFrom(item.createdAt!!, "yyyy-MM-dd")
                    val dateFormat = context!!.resources.getStringArray(R.array.months)
                    hv.textDate.text = Dater.humanFormat(date, dateFormat)
                } else {
                    hv.textDate.visibility = View.GONE
                }
            } else {
                val date = item.date
                val dateFormat = context!!.resources.getStringArray(R.array.months)
                hv.textDate.text = Dater.humanFormat(date, dateFormat)
            }

            // The distance, speed and duration strings are shown exactly as the route provides
            // them, with no formatting here.
            hv.textDistance.text = item.distanceFormatted
            hv.textSpeed.text = item.speedFormatted
            hv.textTime.text = item.duration

            // Preview image; without one Glide gets a null model and shows the placeholder, so a
            // recycled row drops the previous route's preview.
            Glide.with(activity!!)
                .load(item.preview)
                .placeholder(R.drawable.ic_map_deleteme)
                .into(hv.image)

            // Group
            if (item.group == null) {
                hv.imageGroup.visibility = View.GONE
                hv.textGroup.visibility = View.GONE

            } else {
                hv.imageGroup.visibility = View.VISIBLE
                hv.textGroup.visibility = View.VISIBLE

                // The group image URL is the two config strings followed by the group's image
                // value, joined with no separator added here.
                val url = activity!!.getString(R.string.config_resources) +
                        activity!!.getString(R.string.config_group_images) +
                        item.group!!.image

                Glide.with(activity!!)
                    .load(url)
                    .placeholder(R.drawable.ic_profile)
                    .into(hv.imageGroup)

                hv.textGroup.text = item.group!!.name
            }

            // Type tour
            if (item.typeTour != null) {
                // The label and icon chosen for each tour type do not follow the enum names one to
                // one: MIXED shows the mountain label and icon, and CIRCUIT shows the highway
                // ones.
                when (item.typeTour!!) {
                    Route.TypeTour.MIXED -> {
                        hv.textType.text = context!!.getString(R.string.TravelContainerVC_mountain)
                        hv.imageTypeTrack.setImageResource(R.drawable.ic_route_landscape)
                    }
                    Route.TypeTour.ROAD -> {
                        hv.textType.text = context!!.getString(R.string.TravelContainerVC_road)
                        hv.imageTypeTrack.setImageResource(R.drawable.ic_route_road)
                    }
                    Route.TypeTour.CIRCUIT -> {
                        hv.textType.text = context!!.getString(R.string.TravelContainerVC_highway)
                        hv.imageTypeTrack.setImageResource(R.drawable.ic_route_highway)
                    }
                }
            } else {
                hv.textType.text = "-"
            }

            // The listeners are set again on each bind so that they capture this row's current
            // route, not the route the recycled view showed before.
            hv.container.setOnClickListener {
                onClickListener?.onClick(item)
            }

            // Set on every bind, like the listeners, as the row may be a recycled one.
            hv.buttonShare.visibility = if (hideShareButton) View.GONE else View.VISIBLE
            hv.buttonShare.setOnClickListener {
                routeListener.onShareClick(item)
            }

            hv.buttonRemove.setOnClickListener {
                routeListener.onRemoveClick(item)
            }
        }
    }

    /**
     * Callbacks for the two per-row buttons; each receives the route bound to the row whose button
     * was tapped.
     */
    interface OnRouteClickListener {
        fun onShareClick(route: Route)
        fun onRemoveClick(route: Route)
    }

    /**
     * New routes are appended after the current count and only that range is announced. For
     * example, 10 existing plus 5 new notifies positions 10 to 14. While a non-empty filter shows
     * a separate list, the last query runs again instead, so the matching new routes appear.
     */
    fun addItems(routes: ArrayList<Route>) {
        val itemCount = items!!.size
        items!!.addAll(routes)
        // This is a reference check, not a content check. After an empty query is published, both
        // names point to one list, so the new routes are already at its end and only their range
        // needs announcing.
        if (filteredItems === items)
            notifyItemRangeInserted(itemCount, routes.size)
        else
            filter.filter(lastQuery)
    }
}
