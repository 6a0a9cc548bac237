/*
 * Binds phone contacts to group-member rows in a RecyclerView and filters them by name.
 * onRenderItem fills each row with name, phone, optional motorbike and avatar. The checkbox writes
 * the selection straight back into the contact's isSelected field, and row clicks are passed to
 * onClickListener. addItems appends new contacts to items. The Filter rebuilds the inherited
 * filteredItems from items, then publishResults refreshes the whole list.
 */
package com.drareza.view.adapter

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.drareza.R
import com.drareza.model.entity.PhoneContact
import com.drareza.view.view.LetterIcon

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale
import java.util.Random

class GroupContactAdapter(
    activity: Activity,
    items: ArrayList<PhoneContact>,
    onClickListener: OnClickListener<PhoneContact>
) : BaseAdapter<PhoneContact>(activity, items, onClickListener, R.layout.row_groupcontact), Filterable {

    /**
     * One generator is shared by all rows, and a new color is drawn on every bind, so a recycled
     * or rebound row can change its letter-icon color.
     */
    private val random = Random()

    override fun onRenderItem(holder: RecyclerView.ViewHolder, item: PhoneContact?, position: Int) {
        (holder as ViewHolder).let { viewHolder ->
            if (activity == null) return

            item?.let {
                with(viewHolder) {
                    // The drareza badge and the member checkbox show only for contacts that have
                    // drareza, so others can't be selected.
                    drarezaIcon.visibility = if (item.hasDrareza) View.VISIBLE else View.GONE
                    checkIsMember.visibility = if (item.hasDrareza) View.VISIBLE else View.GONE

                    textName.text = item.name
                    textPhone.text = item.formattedPhone
                    // Detach the previous listener so restoring the checked state doesn't update a recycled item
                    checkIsMember.setOnCheckedChangeListener { _, _ -> }
                    checkIsMember.isChecked = item.isSelected
                    // Contacts already in the group keep their checked state but cannot be
                    // toggled.
                    checkIsMember.isEnabled = !item.inGroup

                    // Without a photo the initial-letter icon is shown; if setting it up throws,
                    // the row falls back to the image view instead.
                    if (item.photo == null) {
                        pictureLetter.visibility = View.VISIBLE
                        picture.visibility = View.GONE

                        try {
                            pictureLetter.apply {
                                initialsNumber = 1
                                letter = item.name
                                isInitials = true
                                letterSize = 16
                                // Random background color from the palette
                                shapeColor = activity!!.resources.getIntArray(R.array.colors)[
                                    random.nextInt(
                                        activity!!.resources.getIntArray(R.array.colors).size
                                    )
                                ]
                            }
                        } catch (exception: Exception) {
                            pictureLetter.visibility = View.GONE
                            picture.visibility = View.VISIBLE
                        }
                    } else {
                        pictureLetter.visibility = View.GONE
                        picture.visibility = View.VISIBLE

                        // The photo field is a path appended to the config_resources prefix;
                        // ic_profile shows until Glide loads the image.
                        Glide.with(context!!)
                            .load(String.format("%s%s", context!!.getString(R.string.config_resources), item.photo))
                            .placeholder(R.drawable.ic_profile)
                            .into(picture)
                    }

                    container.setOnClickListener { onContactClick(item) }

                    if (item.motorbike != null) {
                        textBike.visibility = View.VISIBLE
                        textBike.text = item.motorbike
                    } else {
                        textBike.visibility = View.GONE
                    }

                    // The listener is attached only after isChecked is restored, so the restore
                    // does not write back; from here on, each toggle changes the contact itself.
                    checkIsMember.setOnCheckedChangeListener { _, isChecked -> item.isSelected = isChecked }
                }
            }
        }
    }

    /**
     * Looks up each child view once per inflated row, so rebinding only sets values.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var container: LinearLayout = itemView.findViewById(R.id.container)
        var picture: CircleImageView = itemView.findViewById(R.id.picture)
        var drarezaIcon: CircleImageView = itemView.findViewById(R.id.drarezaIcon)
        var textName: TextView = itemView.findViewById(R.id.textName)
        var textPhone: TextView = itemView.findViewById(R.id.textPhone)
        var textBike: TextView = itemView.findViewById(R.id.textBike)
        var checkIsMember: CheckBox = itemView.findViewById(R.id.checkIsMember)
        var pictureLetter: LetterIcon = itemView.findViewById(R.id.pictureLetter)

    }

    override fun onCreateCustomViewHolder(view: View): RecyclerView.ViewHolder {
        // Must return this ViewHolder type, because onRenderItem casts to it.
        return ViewHolder(view)
    }

    private fun onContactClick(contact: PhoneContact) {
        onClickListener?.onClick(contact)
    }

    /**
     * Only the appended range is announced, starting at the old size: with 10 items and 5 new
     * contacts, positions 10 to 14 are inserted.
     */
    fun addItems(contacts: ArrayList<PhoneContact>) {
        val itemCount = items!!.size
        items!!.addAll(contacts)
        notifyItemRangeInserted(itemCount, contacts.size)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val charString = charSequence.toString()
                // An empty query makes filteredItems the same list object as items, not a copy.
                filteredItems = if (charString.isEmpty()) {
                    items!!
                } else {
                    val filteredList = arrayListOf<PhoneContact>()
                    items!!.forEach { contact ->
                        contact.name?.run {
                            // Matching is a case-insensitive substring test under the default
                            // locale, so "ana" matches "Diana".
                            if (this.lowercase(Locale.getDefault()).contains(charString.lowercase(Locale.getDefault()))) {
                                filteredList.add(contact)
                            }
                        }
                    }
                    filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = filteredItems
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // Null results leave the current list as it is; otherwise the new list replaces it
                // and all rows are redrawn.
                filterResults?.values?.run {
                    filteredItems = this as ArrayList<PhoneContact>
                    notifyDataSetChanged()
                }
            }
        }
    }

}
