package com.drareza.view.adapter

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.drareza.R
import com.drareza.model.entity.Group
import com.drareza.util.Dater

import java.util.ArrayList

import timber.log.Timber

class GroupAdapter(
        activity: Activity,
        items: ArrayList<Group>,
        onClickListener: BaseAdapter.OnClickListener<Group>,
        val groupListener: OnGroupClickListener
): BaseAdapter<Group>(activity, items, onClickListener, R.layout.row_group), Filterable {

    /**
     * While true, every row tap, share tap and enable toggle is ignored.
     */
    var blocked = false

    /**
     * Last query the filter published, so groups added later are filtered by it too.
     */
    private var query: CharSequence? = null

    interface OnGroupClickListener {
        fun onShareClick(group: Group)
        fun onEnable(group: Group)
        fun onDisable(group: Group)
    }

    /**
     * Populates ViewHolder with a Group data.
     */
    override fun onRenderItem(holder: RecyclerView.ViewHolder, item: Group?, position: Int) {
        // Cast holds because onCreateCustomViewHolder always returns this ViewHolder.
        val viewHolder : ViewHolder = holder as ViewHolder
        Timber.i("[RouteAdapter::onRenderItem]")

        item?.let { group ->

            /** Group name */
            viewHolder.groupName.text = group.name
            // Without an image Glide gets a null model and shows the placeholder, so a recycled
            // view never keeps the previous row's picture.
            Glide.with(activity!!)
                    .load(group.image?.let { activity!!.getString(R.string.config_resources) + it })
                    .placeholder(R.drawable.ic_group_placeholder)
                    .into(viewHolder.imageGroup)

            /** Switch enabled/disabled */
            if (group.isActive) {
                // Green tint marks an active group, grey an inactive one.
                viewHolder.switchEnable.setColorFilter(Color.argb(255, 10, 200, 64))
                viewHolder.textActive.visibility = View.VISIBLE
            } else {
                viewHolder.switchEnable.setColorFilter(Color.argb(255, 128, 128, 128))
                viewHolder.textActive.visibility = View.INVISIBLE
            }

            /** Group members */
            viewHolder.members.text = String.format(activity!!.getString(R.string.GroupsVC_format_members), group.memberAmounts)

            /** Date registered */
            if (group.date != null) {
                viewHolder.date.visibility = View.VISIBLE
                viewHolder.date.text = String.format(activity!!.getString(R.string.GroupsVC_created_at),
                        Dater.humanFormat(group.date!!, activity!!.resources.getStringArray(R.array.months)))
            } else {
                // GONE rather than INVISIBLE, so the row takes no space for a missing date.
                viewHolder.date.visibility = View.GONE
            }

            /** Set on item click listener */
            viewHolder.container.setOnClickListener {
                if (!blocked)
                    onClickListener?.onClick(group)
            }

            /** Set on share click listener */
            viewHolder.buttonShare.setOnClickListener {
                if (!blocked)
                    groupListener.onShareClick(group)
            }

            /** Set on group enable/disable click listener */
            viewHolder.layoutEnable.setOnClickListener {
                if (!blocked) {
                    // Spinner is shown here but never hidden in this adapter; the row only loses
                    // it when it is bound to a holder again.
                    viewHolder.loading.visibility = View.VISIBLE
                    // Toggle asks for the opposite of the state captured at bind time, so a stale
                    // group object decides the call.
                    if (group.isActive)
                        groupListener.onDisable(group)
                    else
                        groupListener.onEnable(group)
                }
            }
        }


    }

    override fun onCreateCustomViewHolder(view: View): RecyclerView.ViewHolder {
        return ViewHolder(view)
    }

    // ---------------------------------------------------------------------------------------------
    // Other methods
    // ---------------------------------------------------------------------------------------------
    fun addItems(groups: ArrayList<Group>) {

        // Insert range starts at the old size, e.g. 5 items plus 3 notifies positions 5 to 7. This
        // is only right while filteredItems is the same list as items; after a non-empty filter it
        // is a separate list, so the last query runs again and the matching new groups appear.
        val lastPos = items!!.size
        items!!.addAll(groups)
        if (filteredItems === items)
            notifyItemRangeInserted(lastPos, groups.size)
        else
            filter.filter(query)
    }

    // ---------------------------------------------------------------------------------------------
    // View holder
    // ---------------------------------------------------------------------------------------------
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var container: CardView = view.findViewById(R.id.container)
        var imageGroup: ImageView = view.findViewById(R.id.imageGroup)
        var groupName: TextView = view.findViewById(R.id.groupName)
        var members: TextView = view.findViewById(R.id.members)
        var date: TextView = view.findViewById(R.id.date)
        var buttonShare: ImageView = view.findViewById(R.id.buttonShare)
        var switchEnable: ImageView = view.findViewById(R.id.switchEnable)
        var textActive: TextView = view.findViewById(R.id.textActive)
        var loading: ProgressBar = view.findViewById(R.id.loading)
        var layoutEnable: RelativeLayout = view.findViewById(R.id.layoutEnable)

    }



    // ---------------------------------------------------------------------------------------------
    // Filter
    // ---------------------------------------------------------------------------------------------
    override fun getFilter(): Filter {

        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): Filter.FilterResults {

                // A null query becomes the text "null", which is not empty and is matched as a
                // word.
                val charString = charSequence.toString()
                val filtered: ArrayList<Group>
                if (charString.isEmpty()) {
                    // Empty query restores the full list by reference, not a copy.
                    filtered = items!!
                } else {
                    val filteredList = ArrayList<Group>()
                    for (group in items!!) {
                        // Groups with a null name never match a non-empty query.
                        group.name?.let {
                            // Match is a case-insensitive substring, e.g. "bik" matches
                            // "GasBikers".
                            if (it.toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(group)
                            }
                        }
                    }

                    // Only the results are built here, on the filter's worker thread;
                    // publishResults sets filteredItems from them on the main thread.
                    filtered = filteredList
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: Filter.FilterResults?) {

                filterResults?.let {
                    if (filterResults.values != null) {
                        // Whole-list refresh, since filtering can remove and reorder any rows.
                        filteredItems = filterResults.values as ArrayList<Group>
                        query = charSequence
                        // refresh the list with filtered data
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

}
