/*
 * Binds notifications into card rows with a title, a formatted received date and text content, and
 * routes taps and long presses. A tap passes the notification to the base adapter's click
 * listener. A long press opens a delete confirmation, and only a confirmed delete reports the
 * row's position to NotificationListener. That listener is nullable, so a confirmed delete can go
 * unreported.
 */
package com.drareza.view.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.drareza.R
import com.drareza.model.entity.Notification
import com.drareza.util.Dater
import java.util.ArrayList
import timber.log.Timber

class NotificationAdapter(activity: Activity,
                          items: ArrayList<Notification>,
                          onClickListener: OnClickListener<Notification>,
                          private val listener: NotificationListener?
) : BaseAdapter<Notification>(activity, items, onClickListener, R.layout.row_notification) {

    /**
     * Receives the adapter position that was current when the row was last bound, not the
     * notification itself.
     */
    interface NotificationListener {
        fun onRemoveClick(index: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var container: CardView = view.findViewById(R.id.container)
        var textTitle: TextView = view.findViewById(R.id.textTitle)
        var textDate: TextView = view.findViewById(R.id.textDate)
        var webviewContent: TextView = view.findViewById(R.id.webviewContent)
    }

    override fun onRenderItem(holder: RecyclerView.ViewHolder, item: Notification?, position: Int) {
        val vh = holder as ViewHolder
        Timber.i("[RouteAdapter::onRenderItem]")
        // Both an empty and a null title fall back to the no-title string, so the title view is
        // rewritten on every bind.
        item?.let { item ->
            item.title?.let { title ->
                if (title.isNotEmpty()) {
                    vh.textTitle.text = item.title
                } else {
                    vh.textTitle.text = context!!.getString(R.string.TravelContainerVC_no_title)
                }
            } ?: run {
                vh.textTitle.text = context!!.getString(R.string.TravelContainerVC_no_title)
            }
            item.receivedDate?.let { date ->
                // A recycled row may have hidden the date before
                vh.textDate.visibility = View.VISIBLE
                // Dater receives the months string array from resources along with the date.
                vh.textDate.text = Dater.humanFormatWithTime(date, context!!.resources.getStringArray(R.array.months))
            } ?: run {
                vh.textDate.visibility = View.GONE
            }
            // Empty or missing content clears the view, so a recycled row never keeps the previous
            // notification's text.
            vh.webviewContent.text = item.content.orEmpty()
            vh.container.setOnClickListener {
                onClickListener?.onClick(item)
            }
            // Returning true consumes the long press, so the tap listener does not also fire.
            vh.container.setOnLongClickListener {
                onLongClick(position)
                true
            }
        }
    }

    override fun onCreateCustomViewHolder(view: View): RecyclerView.ViewHolder {
        return ViewHolder(view)
    }

    /**
     * The index is the position captured at bind time; the positive button passes it to the
     * listener, and the negative button only dismisses.
     */
    private fun onLongClick(index: Int) {
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(activity!!.getString(R.string.NotificationListVC_delete))
                .setPositiveButton(activity!!.getString(R.string.Common_yes_delete),
                        DialogInterface.OnClickListener { dialog, id ->
                            listener?.onRemoveClick(index)
                        })
                .setNegativeButton(activity!!.getString(R.string.Common_cancelar),
                        DialogInterface.OnClickListener { dialog, id ->
                            dialog.dismiss()
                        }).show()
    }
}
