/*
 * Binds group members into rows that show name, phone, motorbike and an admin label. Each row
 * shows either a photo loaded through Glide or a coloured initial icon, and a tap on a row opens a
 * chain of dialogs. A tap goes through onMemberClick, which drops taps from a missing or matching
 * cached user, and then showMemberActions lists the admin toggle, removal and cancel. Removal asks
 * again in showRemoveQuestionDialog. Both confirmed actions show the row's progress bar and hand
 * the member to MemberListener, and the bar is hidden again only when the row is next rendered.
 */
package com.drareza.view.adapter

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.drareza.R
import com.drareza.model.entity.GroupMember
import com.drareza.model.interactor.UserInteractor
import com.drareza.view.view.LetterIcon
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList
import java.util.Random

class GroupMemberAdapter(
        activity: Activity,
        items: ArrayList<GroupMember>,
        onClickListener: OnClickListener<GroupMember>,
        private val memberListener: MemberListener
) : BaseAdapter<GroupMember>(activity, items, onClickListener, R.layout.row_groupmember) {

    /**
     * Picks the initial-icon colour; a new index is drawn on every render, so the same member can
     * change colour when its row is rebound.
     */
    private val random = Random()

    /**
     * Callbacks fired after the user confirms an action; the adapter changes no data itself, it
     * only shows the row's progress bar before calling them.
     */
    interface MemberListener {
        fun onAdministratorClick(member: GroupMember)
        fun onRemoveClick(member: GroupMember)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var container: LinearLayout = view.findViewById(R.id.container)
        var picture: CircleImageView = view.findViewById(R.id.picture)
        var drarezaIcon: CircleImageView = view.findViewById(R.id.drarezaIcon)
        var textName: TextView = view.findViewById(R.id.textName)
        var textPhone: TextView = view.findViewById(R.id.textPhone)
        var textBike: TextView = view.findViewById(R.id.textBike)
        var role: TextView = view.findViewById(R.id.role)
        var pictureLetter: LetterIcon = view.findViewById(R.id.pictureLetter)
        var progress: ProgressBar = view.findViewById(R.id.progress)
    }

    override fun onRenderItem(holder: RecyclerView.ViewHolder, item: GroupMember?, position: Int) {
        val vh = holder as ViewHolder
        // Nothing is drawn without an activity, because the strings, colour array and dialogs
        // below all read from it.
        activity ?: return
        item?.let {
            // Clears the spinner that an earlier admin or removal action may have shown on this
            // recycled row.
            vh.progress.visibility = View.GONE
            vh.drarezaIcon.visibility = View.VISIBLE
            vh.textName.text = it.name
            vh.textPhone.text = getPhone(it)
            vh.textBike.text = it.motorbike
            vh.role.text = if (it.isAdmin) activity!!.getString(R.string.GroupsVC_administrator) else ""
            // Without a photo the initial icon replaces the picture; if configuring the icon
            // throws, the catch shows the picture view instead without loading anything into it.
            if (it.photo == null) {
                vh.pictureLetter.visibility = View.VISIBLE
                vh.picture.visibility = View.GONE
                try {
                    vh.pictureLetter.initialsNumber = 1
                    vh.pictureLetter.letter = it.name
                    vh.pictureLetter.isInitials = true
                    vh.pictureLetter.letterSize = 16
                    val colors = activity!!.resources.getIntArray(R.array.colors)
                    // The bound is the array length, so five colours give an index from 0 to 4 and
                    // colors[colorIndex] stays in range.
                    val colorIndex = random.nextInt(activity!!.resources.getIntArray(R.array.colors).size)
                    vh.pictureLetter.shapeColor = colors[colorIndex]
                } catch (e: Exception) {
                    vh.pictureLetter.visibility = View.GONE
                    vh.picture.visibility = View.VISIBLE
                }
            } else {
                vh.pictureLetter.visibility = View.GONE
                vh.picture.visibility = View.VISIBLE
                // The member's photo value is appended to the config_resources string to form the
                // load address; ic_profile covers both loading and failure.
                Glide.with(context!!)
                        .load(activity!!.getString(R.string.config_resources) + it.photo)
                        .placeholder(R.drawable.ic_profile)
                        .error(R.drawable.ic_profile)
                        .into(vh.picture)
            }
            // Set on every bind so the lambda captures the member now shown, not the one this
            // recycled row displayed before.
            vh.container.setOnClickListener { _ ->
                onMemberClick(it, vh)
            }
        }
    }

    /**
     * Builds "+code phone", so country code 34 and phone 600 give "+34 600". Without a code the
     * result is " 600" with a leading space, and without a phone it is empty even when a code is
     * set.
     */
    private fun getPhone(member: GroupMember): String {
        var phone = ""
        member.phone?.let {
            member.countryCode?.let {
                phone += "+${member.countryCode!!}"
            }
            phone += " ${member.phone!!}"
        }
        return phone
    }

    override fun onCreateCustomViewHolder(view: View): RecyclerView.ViewHolder {
        return ViewHolder(view)
    }

    /**
     * Ignores taps while no user is cached and taps on the user's own row, so no actions are
     * offered against oneself.
     */
    private fun onMemberClick(member: GroupMember, holder: ViewHolder) {
        var user = UserInteractor.Cache.user
        if (user == null || member.id == user!!.id){
            return
        } else {
            showMemberActions(member, holder)
        }
    }

    /**
     * The option index passed to the item callback follows the actions array order (0 admin
     * toggle, 1 removal, 2 cancel), so reordering the array means changing the when branches too.
     */
    fun showMemberActions(member: GroupMember, holder: ViewHolder){
        if(activity == null){
            return
        }
        val ctx = context ?: return
        // The first label reads as remove or add admin depending on the member's current flag, but
        // both lead to onAdministratorClick with the member.
        val actions = arrayOf(
                ctx.getString(if (member.isAdmin) R.string.GroupsVC_remove_admin else R.string.GroupsVC_add_admin),
                ctx.getString(R.string.GroupsVC_remove_member),
                ctx.getString(R.string.Common_cancelar)
        )
        AlertDialog.Builder(activity!!)
                .setTitle(member.name)
                .setItems(actions, { dialog, option ->
                    when(option){
                        0 -> {
                            holder.progress.visibility = View.VISIBLE
                            memberListener.onAdministratorClick(member)
                        }
                        1 -> {
                            showRemoveQuestionDialog(member, holder)
                        }
                        2 -> {
                            if(dialog != null){
                                dialog.dismiss()
                            }
                        }
                    }
                }).show()
    }

    /**
     * Second confirmation for removal: only the positive button shows the spinner and notifies the
     * listener, while cancel just closes the dialog.
     */
    fun showRemoveQuestionDialog(member: GroupMember, holder: ViewHolder){
        if(activity == null){
            return
        }
        val ctx = context ?: return
        AlertDialog.Builder(activity!!)
                .setTitle(ctx.getString(R.string.GroupsVC_remove_member))
                .setMessage(String.format(ctx.getString(R.string.GroupsVC_ask_remove_member), member.name))
                .setPositiveButton(ctx.getString(R.string.GroupsVC_yes_remove),
                        { i, id ->
                            holder.progress.visibility = View.VISIBLE
                            memberListener.onRemoveClick(member)
                        })
                .setNegativeButton(ctx.getString(R.string.Common_cancelar),
                        { dialog, id ->
                            dialog.dismiss()
                        }).show()
    }
}
