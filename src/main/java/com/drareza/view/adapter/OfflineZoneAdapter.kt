/*
 * Renders a list of downloaded offline map regions. Each row reads its name and date from the JSON
 * in the region's metadata, loads a static map thumbnail centred on the region's bounds, and asks
 * the region for its status to show the stored size. BaseAdapter supplies the items list, context
 * and row layout, and calls onCreateCustomViewHolder and onRenderItem. Tapping the trash icon
 * opens a confirmation dialog whose positive button hands the region to the OfflineZoneListener;
 * the adapter does not remove the row itself.
 */
package com.drareza.view.adapter

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.drareza.Constant
import com.drareza.R
import com.drareza.util.Dater
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class OfflineZoneAdapter( activity: Activity,
                         items: ArrayList<OfflineRegion>,
                         onClickListener: OnClickListener<OfflineRegion>,
                         val offlineZoneListener: OfflineZoneListener)
    : BaseAdapter<OfflineRegion>(activity, items, onClickListener, R.layout.row_offlinezone) {

    var blocked: Boolean = false

    override fun onCreateCustomViewHolder(view: View): RecyclerView.ViewHolder {
        return ViewHolder(view)
    }

    override fun onRenderItem(holder: RecyclerView.ViewHolder, item: OfflineRegion?, position: Int) {
        // The cast relies on every holder having been built by onCreateCustomViewHolder.
        val vHolder = holder as OfflineZoneAdapter.ViewHolder
        Timber.i("[OfflineZoneAdapter::onRenderItem]")
        if(item != null) {
            vHolder.title.text = getName(item)
            // The listener is set again on every bind, so a recycled row always offers to delete
            // the region it currently shows.
            vHolder.trash.setOnClickListener { showRemoveQuestion(item, vHolder) }

            val lat = item.definition.bounds.center.latitude
            val lng = item.definition.bounds.center.longitude
            // The region's minimum zoom also serves as the thumbnail zoom, so the picture covers
            // roughly the widest view that was downloaded.
            val zoom = item.definition.minZoom

            vHolder.date.text = getDate(item)
            // Static map thumbnail centered on the region at its minimum zoom
            Glide.with(context!!)
                    .load("https://api.mapbox.com/styles/v1/mapbox/streets-v10/static/$lng,$lat,$zoom,0/200x200?access_token=${context!!.getString(R.string.key_mapbox)}")
                    .placeholder(R.drawable.ic_logo_helmet)
                    .error(R.drawable.ic_logo_helmet)
                    .into(vHolder.image)

            // The size is fetched asynchronously each time the row is rendered, and the text is
            // filled in only when the callback returns, and only while the row still shows this
            // region; until then it is blank.
            vHolder.size.text = ""
            // Rebinding the row overwrites this tag, so a late callback for an earlier region
            // fails the identity check below and cannot overwrite the newer row.
            vHolder.size.tag = item
            item.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                override fun onStatus(status: OfflineRegionStatus?) {
                    if(status != null && vHolder.size.tag === item) {
                        // Integer division truncates, so 5,767,168 bytes becomes 5632 and then 5
                        // MB, and anything under 1 MiB shows as 0 MB.
                        vHolder.size.text = "${status.completedResourceSize / 1024 / 1024} MB"
                    }
                }

                override fun onError(error: String?) {
                    if (vHolder.size.tag === item) vHolder.size.text = ""
                }
            })
        }
    }

    fun addItems(regions: ArrayList<OfflineRegion>) {
        // The old size is captured before appending, so 3 existing rows plus 2 new ones notify an
        // insertion of 2 items at position 3.
        val pos = items!!.size
        items!!.addAll(regions)
        notifyItemRangeInserted(pos, regions.size)
    }

    fun showRemoveQuestion(offlineRegion: OfflineRegion, holder: OfflineZoneAdapter.ViewHolder) {
        // The dialog is shown only while an activity is attached, and the region's name fills the
        // question text.
        if (activity != null) {
            AlertDialog.Builder(activity)
                    .setTitle(activity!!.getString(R.string.OfflineMap_delete_title))
                    .setMessage(String.format(activity!!.getString(R.string.OfflineMap_delete_question), getName(offlineRegion)))
                    .setPositiveButton(activity!!.getString(R.string.GroupsVC_yes_remove)) { _, _ ->
                        offlineZoneListener.onDelete(offlineRegion)
                    }
                    .setNegativeButton(activity!!.getString(R.string.Common_cancelar)) { dialog, _ ->
                        dialog.dismiss()
                    }.show()
        }
    }

    /**
     * The metadata bytes are decoded as a string and parsed as a JSON object holding the name
     * under the metadata-name key.
     */
    private fun getName(offlineRegion: OfflineRegion): String {
        val metadata = String(offlineRegion.metadata)
        return JSONObject(metadata).getString(Constant.OFFLINE_METADATA_NAME)
    }

    /**
     * Returns "-" when the metadata is not JSON, lacks the date key, or no context is available
     * for the month names used in formatting.
     */
    private fun getDate(offlineRegion: OfflineRegion): String {
        try {
            val metadata = String(offlineRegion.metadata)
            val timestamp = JSONObject(metadata).getLong(Constant.OFFLINE_METADATA_DATE)
            Timber.i("Timestamp: $timestamp")
            val date = Dater.createFromTimestamp(timestamp)
            if(context != null) {
                return Dater.humanFormat(date, context!!.resources.getStringArray(R.array.months))
            }
        } catch (e: JSONException) {
            return "-"
        }

        return "-"
    }

    /**
     * Receives the region the user confirmed for deletion.
     */
    interface OfflineZoneListener {
        fun onDelete(offlineRegion: OfflineRegion)
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding only assigns values.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var container: LinearLayout = view.findViewById(R.id.container)
        var title: TextView = view.findViewById(R.id.title)
        var trash: ImageView = view.findViewById(R.id.trash)
        var image: CircleImageView = view.findViewById(R.id.image)
        var size: TextView = view.findViewById(R.id.size)
        var date: TextView = view.findViewById(R.id.date)
    }
}
