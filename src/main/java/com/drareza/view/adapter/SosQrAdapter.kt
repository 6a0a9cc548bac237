/*
 * Shows SosQr entries in a RecyclerView through BaseAdapter with the row_sosqr layout; each row
 * displays only a label built from the entry's id.
 */
package com.drareza.view.adapter

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drareza.R
import com.drareza.model.entity.SosQr

class SosQrAdapter(activity: Activity,
                   items: ArrayList<SosQr>,
                   onClickListener: BaseAdapter.OnClickListener<SosQr>)
    : BaseAdapter<SosQr>(activity, items, onClickListener, R.layout.row_sosqr) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var container: LinearLayout = view.findViewById(R.id.container)
        var title: TextView = view.findViewById(R.id.title)
    }

    override fun onCreateCustomViewHolder(view: View) : RecyclerView.ViewHolder = ViewHolder(view)

    override fun onRenderItem(holder: RecyclerView.ViewHolder, item: SosQr?, position: Int) {

        val hv = holder as ViewHolder

        item?.let {
            // %06d pads the id with zeros to six digits, so id 42 reads "QR nº - 000042"; ids with
            // more digits are shown in full.
            hv.title.text = String.format("QR nº - %06d", item.id)
        }
    }
}
