/*
 * A custom layout that inflates the group-interaction layout into itself and exposes that layout's
 * background and text views through the ui holder.
 */
package com.drareza.view.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.drareza.R

class GroupInteractionView(context: Context, attrs: AttributeSet): RelativeLayout(context, attrs) {


    class Ui {
        lateinit var background: RelativeLayout
        lateinit var text: TextView
    }
    val ui: Ui = Ui()


    init {
        LayoutInflater.from(context).inflate(R.layout.view_group_interaction, this)
        // These lookups must come after the inflate call, because the child views exist only once
        // it has run.
        ui.background = findViewById(R.id.background)
        ui.text = findViewById(R.id.text)
        setWillNotDraw(false)
    }
}
