/*
 * Shows a list of image archives as photo tiles. An entry without a photo path renders as an add
 * button, while one with a path loads that image with Glide from a configured resource base. Every
 * row forwards taps to the shared click listener with its item, whether it holds a photo or the
 * add slot, and addItems appends entries while notifying only the inserted range.
 */
package com.drareza.view.adapter

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.drareza.R
import com.drareza.model.entity.ImageArchive

import timber.log.Timber

class PhotoAdapter(activity: Activity,
                   items: ArrayList<ImageArchive>,
                   onClickListener: OnClickListener<ImageArchive>)
    : BaseAdapter<ImageArchive>(activity, items, onClickListener, R.layout.row_photo) {

    override fun onCreateCustomViewHolder(view: View): RecyclerView.ViewHolder {
        return ViewHolder(view)
    }

    override fun onRenderItem(holder: RecyclerView.ViewHolder, item: ImageArchive?, position: Int) {
        val vHolder = holder as PhotoAdapter.ViewHolder
        Timber.i("[PhotoAdapter::onRenderItem]: ${item?.photo}")
        if(item != null) {
            // Both visibilities are set in each branch because holders are recycled, and leaving
            // either unset could show a previous row's state.
            if (item.photo == null) {
                vHolder.photo.visibility = View.GONE
                vHolder.addButton.visibility = View.VISIBLE
            } else {
                vHolder.photo.visibility = View.VISIBLE
                vHolder.addButton.visibility = View.GONE

                // The image URL is the config_resources string followed by the photo path, and the
                // profile icon is shown while loading and on failure.
                Glide.with(activity!!)
                        .load(activity!!.getString(R.string.config_resources) + item.photo!!)
                        .placeholder(R.drawable.ic_profile)
                        .error(R.drawable.ic_profile)
                        .into(vHolder.photo)
            }

            vHolder.container.setOnClickListener { onClickListener?.onClick(item) }
        }
    }

    fun addItems(images: ArrayList<ImageArchive>) {
        // Capturing the size before appending makes the notified range start at the first new
        // item: 4 existing plus 3 new notifies 3 items at position 4.
        val pos = items!!.size
        items!!.addAll(images)
        notifyItemRangeInserted(pos, images.size)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var container: RelativeLayout = view.findViewById(R.id.container)
        var photo: ImageView = view.findViewById(R.id.photo)
        var addButton: TextView = view.findViewById(R.id.addButton)
    }
}
