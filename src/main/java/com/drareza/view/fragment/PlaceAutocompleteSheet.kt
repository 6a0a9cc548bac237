/*
 * Shows a bottom sheet holding a Places autocomplete widget that asks only for coordinates. When
 * the user picks a place that has a location, its latitude and longitude are broadcast under
 * Constant.BROADCAST_PLACE, and the sheet then dismisses itself. onCreateView inflates the layout
 * and caches it in fragmentView. onViewCreated looks up the embedded AutocompleteSupportFragment
 * in the activity's fragment manager, wires its listener, and adds a one-shot layout listener that
 * stretches the sheet to the window height and opens it fully expanded. onDestroyView removes the
 * embedded fragment and detaches the cached view.
 */
package com.drareza.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.drareza.Constant
import com.drareza.R
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Arrays
import timber.log.Timber

class PlaceAutocompleteSheet : BottomSheetDialogFragment() {
    /**
     * Cached root view; onCreateView detaches it from any old parent before inflating again, and
     * onViewCreated stores the created view here.
     */
    private var fragmentView: View? = null
    /**
     * Set in onViewCreated when the activity's fragment manager holds an
     * AutocompleteSupportFragment under R.id.autocomplete_fragment; while it is null, listener
     * setup and the removal in onDestroyView are skipped.
     */
    private var autocompleteFragment: AutocompleteSupportFragment? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?): View? {

        (fragmentView?.parent as ViewGroup?)?.removeView(fragmentView)

        // On an InflateException the error is only logged, and the previous fragmentView, which
        // may be null, is returned instead.
        try {
            fragmentView = inflater.inflate(R.layout.sheet_place_autocomplete, container, false)
            Timber.i("[PlaceAutocompleteSheet::onCreateViw]: Creating view")
        }catch (ie: InflateException){
            Timber.i("[PlaceAutocompleteSheet::onCreateView]: "+ie.message)
        }

        return fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The layout's autocomplete fragment was added to the activity's fragment manager; it is
        // removed with this view so the next sheet can inflate it again without a duplicate id.
        autocompleteFragment?.let { activity?.supportFragmentManager?.beginTransaction()?.remove(it)?.commitAllowingStateLoss() }
        (fragmentView?.parent as ViewGroup?)?.removeView(fragmentView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
        instancePresenter()
        val fragmentManager = activity?.supportFragmentManager
        // The safe cast gives null if no fragment has this id or it is another type, so the setup
        // block below is skipped.
        autocompleteFragment = fragmentManager?.findFragmentById(R.id.autocomplete_fragment) as? AutocompleteSupportFragment
        if (autocompleteFragment != null) {
            // Only LAT_LNG is requested, so the Place handed to onPlaceSelected carries
            // coordinates rather than name or address.
            val fields: MutableList<Place.Field?> =
                Arrays.asList(Place.Field.LAT_LNG)
            autocompleteFragment!!.setPlaceFields(fields)
            autocompleteFragment!!.setOnPlaceSelectedListener(object : PlaceSelectionListener {
                override fun onPlaceSelected(place: Place) {
                    val latLng = place.latLng
                    // A place without coordinates sends no broadcast, but the sheet still closes.
                    if( latLng != null ) {
                        // Receivers read the two doubles from the "latitude" and "longitude"
                        // extras.
                        val placeIntent = Intent(Constant.BROADCAST_PLACE)
                        placeIntent.putExtra("latitude", latLng.latitude)
                        placeIntent.putExtra("longitude", latLng.longitude)
                        activity?.sendBroadcast(placeIntent)
                    }
                    dismiss()
                }

                override fun onError(status: Status) {
                }
            })
        }

        // Sizing waits for the first layout pass so the decor view has a measured height; the
        // listener removes itself at once, so it runs a single time.
        view.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // The !! requires the fragment to be shown as a dialog; without one this
                        // throws.
                        val dialog = dialog!!
                        val bottomSheet = dialog.findViewById<View>(
                            R.id.design_bottom_sheet
                        ) as FrameLayout?
                        var desiredHeight = 1500
                        // desiredHeight keeps the 1500 pixel fallback only when the dialog has no
                        // window; otherwise it becomes the decor view's measured height, so the
                        // sheet spans the whole window.
                        if (dialog.window != null) {
                            dialog.window!!.decorView?.let {desiredHeight = it.measuredHeight}
                        }
                        bottomSheet?.let {
                            val layoutParams = it.layoutParams
                            layoutParams.height = desiredHeight
                            it.layoutParams = layoutParams
                        }
                        // The expanded state with a zero peek height opens the sheet in full, and
                        // a collapsed sheet shows nothing.
                        bottomSheet?.let {
                            val behavior = BottomSheetBehavior.from(it)
                            behavior.state = BottomSheetBehavior.STATE_EXPANDED
                            behavior.peekHeight = 0
                        }
                    }
                })
        // Translation Z draws the view above siblings with lower elevation in the same parent.
        ViewCompat.setTranslationZ(view, 2.1474831E9f)
        fragmentView = view
    }

    private fun instancePresenter(){

    }

    private fun bindViews(){

    }

    companion object{
        /**
         * No arguments are set, because the sheet reads none.
         */
        fun createInstance(): PlaceAutocompleteSheet{
            return PlaceAutocompleteSheet()
        }
    }
}
