package com.drareza.view.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

/**
 * Base for list adapters that inflate one row layout and hand binding to subclasses. filteredItems
 * starts as the same list object as items, so until a filter replaces it, changes to items show in
 * the count.
 */
abstract class BaseAdapter<T>(activity: Activity, items: ArrayList<T>, onClickListener: OnClickListener<T>?, layout: Int)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var context: Context? = null
    lateinit var holder: RecyclerView.ViewHolder
    var activity: Activity? = activity
    var layout: Int = layout
    var items: ArrayList<T>? = items
    var filteredItems: ArrayList<T>? = items
    var onClickListener: OnClickListener<T>? = onClickListener


    init {
        // Keeps the application context rather than the activity.
        context = activity.applicationContext
    }

    interface OnClickListener<T> {
        fun onClick(element: T)
    }

    override fun getItemCount(): Int {
        // Counts the filtered list, not items, so rows hidden by a filter are not shown.
        return filteredItems!!.size
    }

    /**
     * Create View holder from layout passed by Constructor, and return holder
     * that child class has created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // Stores the last created holder; it is overwritten on every creation.
        holder = onCreateCustomViewHolder(view)
        return holder
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position indexes filteredItems, matching getItemCount.
        onRenderItem(holder, filteredItems?.get(position), position)
    }

    /**
     * Return the holder that suits this adapter.
     */
    abstract fun onCreateCustomViewHolder(view: View): RecyclerView.ViewHolder

    /**
     * Sets all the information for the passed item on the view holder passed.
     */
    abstract fun onRenderItem(holder: RecyclerView.ViewHolder, item: T?, position: Int)





}
