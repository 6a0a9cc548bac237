/*
 * Shows the user's groups as a searchable list and acts as the view half of a presenter contract.
 * Taps on the create buttons, search typing, row clicks, share and enable/disable actions are all
 * forwarded to the presenter, which answers by calling the IView methods here to render the list
 * or empty state, show errors, navigate or open a share sheet. The presenter is built in
 * onActivityCreated and first used in onResume, so it must exist before then. The adapter exists
 * only once showGroups has run, and filter and the block calls depend on it.
 */
package com.drareza.view.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drareza.R
import com.drareza.contract.GroupsContract
import com.drareza.model.entity.Group
import com.drareza.model.interactor.GroupInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.presenter.GroupsPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.Secure
import com.drareza.view.activity.CreateGroupActivity
import com.drareza.view.activity.GroupActivity
import com.drareza.view.activity.MainActivity
import com.drareza.view.adapter.BaseAdapter
import com.drareza.view.adapter.GroupAdapter

import es.dalvavan.yalert.Yalert

import timber.log.Timber

class GroupsFragment : Fragment(), GroupsContract.IView {

    // Views
    var theView: View? = null
    /**
     * Bound from the inflated layout in onCreateView; reading any of these before then throws.
     */
    lateinit var buttonCreateGroup: Button
    lateinit var groupsEmpty: LinearLayout
    lateinit var layoutGroups: LinearLayout
    lateinit var textSearch: EditText
    lateinit var groupList: RecyclerView
    lateinit var buttonAdd: ImageView
    /**
     * Set in onActivityCreated by casting the host, so the host is expected to be a MainActivity;
     * it stays null when no activity is attached.
     */
    var mainActivity: MainActivity? = null

    lateinit var presenter: GroupsContract.IPresenter

    /**
     * Replaced with a new instance on every showGroups call, so its filter and blocked flag start
     * fresh after each reload.
     */
    lateinit var adapter: GroupAdapter

    // Scroll position and offset in group's list
    private var scrollPosition = 0
    /**
     * Captured just before an enable or disable and restored on the next showGroups; e.g. first
     * visible row 4 whose top sits 20 px above the list padding gives position 4, offset -20. Both
     * start at 0, so the first load opens at the top.
     */
    private var scrollOffset = 0

    //region Fragment lifecycle
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // A view kept from an earlier call may still be attached to its old parent, so it is
        // detached before being replaced.
        if (theView != null) {
            (theView!!.parent as? ViewGroup)?.removeView(theView)
        }
        // An inflation failure is only logged and not rethrown.
        try {
            theView = inflater.inflate(R.layout.fragment_groups, container, false)
        } catch (ie: InflateException) {
            Timber.e("[BeaconFragment::onCreateView]: inflate exception: ${ie.message}")
        }

        buttonCreateGroup = theView!!.findViewById(R.id.buttonCreateGroup)
        groupsEmpty = theView!!.findViewById(R.id.groupsEmpty)
        layoutGroups = theView!!.findViewById(R.id.layoutGroups)
        buttonAdd = theView!!.findViewById(R.id.buttonAdd)
        textSearch = theView!!.findViewById(R.id.textSearch)
        groupList = theView!!.findViewById(R.id.groupList)

        // Both the empty-state button and the add button lead to the same presenter action.
        buttonCreateGroup.setOnClickListener {
            presenter.onCreateGroupClick()
        }
        buttonAdd.setOnClickListener {
            presenter.onCreateGroupClick()
        }
        textSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Each change sends the whole current text, not just the edited part.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let { presenter.onSearchTextChanged(it.toString()) }
            }
        })

        return theView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Returns early when detached, and the presenter is then not built.
        if (activity == null) {
            return
        }
        mainActivity = activity as MainActivity
        // The group interactor is keyed by this device's id and, like the push interactor, gets
        // its collaborators from the injector.
        presenter = GroupsPresenter(
                this, GroupInteractor(
                Secure.getDeviceId(activity as Context),
                Injection.injectGroupRepository(),
                Injection.injectWebSocketService()
        ), PushInteractor(
                Injection.injectNotificationPushService(),
                Injection.injectNotificationRepository(),
                Injection.injectPreferences()
        )
        )
    }

    override fun onResume() {
        super.onResume()

        activity?.apply {
            // Portrait is re-requested on every resume, so a rotation set elsewhere does not carry
            // over to this screen.
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType.VIEW_GROUP_LIST.value
        )

        // Reloading on every resume means the list is rebuilt through showGroups after returning
        // from the create or group screens.
        presenter.loadGroups()
    }

    //endregion
    override fun openCreateGroupScreen() {
        mainActivity?.let {
            startActivity(Intent(it, CreateGroupActivity::class.java))
        }
    }

    //region IView implementation
    override fun showGroups(groups: ArrayList<Group>) {
        // The adapter below needs a non-null activity, so a detached fragment just logs and skips
        // rendering.
        if (activity == null) {
            Timber.e("[GroupsFragment::showGroups]: Activity is null!")
            return
        }
        groupsEmpty.visibility = View.GONE
        layoutGroups.visibility = View.VISIBLE

        (this.groupList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                scrollPosition,
                scrollOffset
        )

        // A new adapter is built from the full list instead of updating the old one. The scroll
        // restore above uses the values saved by the last enable or disable.
        adapter = GroupAdapter(
                activity!!,
                groups,
                object : BaseAdapter.OnClickListener<Group> {
                    override fun onClick(element: Group) {
                        presenter.onGroupClick(element)
                    }
                },
                object : GroupAdapter.OnGroupClickListener {
                    override fun onShareClick(group: Group) {
                        presenter.onShareGroup(group)
                    }

                    override fun onDisable(group: Group) {
                        // The first visible row and its pixel offset are saved before the
                        // presenter changes the group, so the rebuilt list reopens at the same
                        // spot. With no child view the offset falls back to 0.
                        scrollPosition =
                                (groupList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                        val startView = groupList.getChildAt(0)
                        scrollOffset =
                                if (startView != null) startView.top - groupList.paddingTop else 0
                        presenter.onDisableGroup(group)
                    }

                    override fun onEnable(group: Group) {
                        // Same capture as in onDisable, made before the presenter acts.
                        scrollPosition =
                                (groupList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                        val startView = groupList.getChildAt(0)
                        scrollOffset =
                                if (startView != null) startView.top - groupList.paddingTop else 0
                        presenter.onEnableGroup(group)
                    }

                }
        )
        groupList.adapter = adapter
    }

    override fun showEmpty() {
        groupsEmpty.visibility = View.VISIBLE
        layoutGroups.visibility = View.GONE
    }

    /**
     * Skipped silently when detached, because the alert is built on an Activity.
     */
    override fun showError(error: String) {
        if (activity != null) {
            Yalert.error(activity as Activity)
                    .setTitle(getString(R.string.alert_error))
                    .setMessage(error)
                    .show()
        }
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    private fun showWarning(message: String) {
        if (activity != null) {
            Yalert.warning(activity as Activity)
                    .setTitle(getString(R.string.alert_warning))
                    .setMessage(message)
                    .show()
        }
    }

    /**
     * Filtering is delegated to the current adapter, which is only set once showGroups has run.
     */
    override fun filter(text: String) {
        adapter.filter.filter(text)
    }

    override fun navToGroup(group: Group) {
        activity?.let {
            val intent = Intent(it, GroupActivity::class.java)
            // The group is passed by id only, under the extra key "groupId".
            intent.putExtra("groupId", group.id)
            startActivity(intent)
        }
    }

    override fun showShareDialog(url: String) {
        if (context == null) {
            Timber.e("[RoutesListFragment::shareRoute]: context not found")
            return
        }

        // A plain-text send intent whose text is the localized share prefix, a space, then the
        // url.
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                    Intent.EXTRA_TEXT,
                    "${context!!.resources.getString(R.string.GroupsVC_share_text)} ${url}"
            )
            type = "text/plain"
        }

        // The chooser gets a null title, and it is started from the context rather than the
        // fragment.
        context!!.startActivity(Intent.createChooser(sendIntent, null))
    }

    override fun notifyGroupChanged() {
        // Forwards to the host activity and does nothing when no MainActivity is attached.
        mainActivity?.notifyGroupChanged()
    }

    override fun blockGroupList() {
        // The flag lives on the current adapter, so a reload through showGroups brings in a new
        // adapter that does not carry this value over.
        adapter.blocked = true
    }

    override fun unblockGroupList() {
        adapter.blocked = false
    }
    //endregion

    companion object {
        /**
         * Supplies an empty arguments bundle so that arguments is non-null from the start.
         */
        fun createInstance(): GroupsFragment {
            return GroupsFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
