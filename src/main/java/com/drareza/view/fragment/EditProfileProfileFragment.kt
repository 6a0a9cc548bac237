/*
 * Lets the user edit their profile: username, picture, and a bike picked from three spinners for
 * brand, model and year. Every user action (spinner pick, username keystroke, picture tap) goes
 * straight to a presenter, and the presenter sends data back through the populate, select and show
 * methods. onCreateView binds views and listeners first. onActivityCreated then takes the
 * presenter from the host EditProfileActivity and calls onProfileStepLoaded. Any listener firing
 * before that point would touch the uninitialized lateinit presenter.
 */
package com.drareza.view.fragment

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.drareza.R
import com.drareza.contract.EditProfileContract
import com.drareza.view.activity.EditProfileActivity

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import timber.log.Timber

class EditProfileProfileFragment : Fragment() {
    lateinit var layoutPicture: RelativeLayout
    lateinit var imageProfile: CircleImageView
    lateinit var spinnerBikes: Spinner
    lateinit var spinnerModel: Spinner
    lateinit var spinnerYear: Spinner
    lateinit var editUsername: EditText
    /**
     * Null until onActivityCreated runs, and stays null if the fragment is not attached to an
     * activity.
     */
    var editProfileActivity: EditProfileActivity? = null
    /**
     * Set only in onActivityCreated when an activity is present; any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: EditProfileContract.IPresenter

    /**
     * Each bar is hidden once its matching populate method installs an adapter, and shown again by
     * the matching showProgress method.
     */
    lateinit var progressBrand: ProgressBar
    lateinit var progressModel: ProgressBar
    lateinit var progressYear: ProgressBar

    companion object {
        /**
         * The argument bundle is empty; the fragment takes no creation parameters.
         */
        fun createInstance(): EditProfileProfileFragment {
            val fragment = EditProfileProfileFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.layout_profile_user, container, false)

        layoutPicture = root.findViewById(R.id.layoutPicture)
        spinnerBikes = root.findViewById(R.id.spinnerBikes)
        spinnerModel = root.findViewById(R.id.spinnerModel)
        spinnerYear = root.findViewById(R.id.spinnerYear)
        editUsername = root.findViewById(R.id.editUsername)
        imageProfile = root.findViewById(R.id.imageProfile)

        progressBrand = root.findViewById(R.id.progressBrand)
        progressModel = root.findViewById(R.id.progressModel)
        progressYear = root.findViewById(R.id.progressYear)

        // Only the position index reaches the presenter, which must map it onto the list it passed
        // to populateBikes. A Spinner also reports its initial selection after an adapter is set,
        // so position 0 can arrive without a user touch.
        spinnerBikes.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?,
                                        view: View?, position: Int, id: Long) {
                presenter.onSelectBike(position)
            }
        }

        spinnerModel.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?,
                                        view: View?, position: Int, id: Long) {
                presenter.onSelectModel(position)
            }
        }

        spinnerYear.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?,
                                        view: View?, position: Int, id: Long) {
                presenter.onYearSelected(position)
            }
        }

        editUsername.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // This fires on every edit, including setText from showName, so the presenter also
            // gets back names it displayed itself.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    presenter.onUsernameChanged(s.toString())
                }
            }
        })

        layoutPicture.setOnClickListener {
            presenter.onChangePictureClick()
        }

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Timber.i("onActivityCreated")

        // A null activity gives null here, but an activity of any other type throws
        // ClassCastException.
        editProfileActivity = activity as EditProfileActivity?

        if (activity != null) {
            // The !! holds because the cast above yields non-null whenever activity is non-null.
            presenter = editProfileActivity!!.presenter
            presenter.onProfileStepLoaded()
        }
    }

    fun showName(name: String) {
        // Lets the presenter call this before the view exists; in that case the name is dropped,
        // not kept for later.
        if (this::editUsername.isInitialized) {
            editUsername.setText(name)
        }
    }

    fun populateBikes(bikes: ArrayList<String>) {
        if (context != null) {
            // When the fragment has no context the list is ignored and the progress bar stays
            // visible. populateModels and populateYears follow the same rule.
            val adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, bikes)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerBikes.adapter = adapter

            progressBrand.visibility = View.GONE
        }
    }

    fun populateModels(models: ArrayList<String>) {
        if (context != null) {
            val adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, models)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerModel.adapter = adapter

            progressModel.visibility = View.GONE
        }
    }

    fun populateYears(years: ArrayList<String>) {
        if (context != null) {
            val adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, years)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerYear.adapter = adapter

            progressYear.visibility = View.GONE
        }
    }

    fun hideKeyboard() {
        if (activity != null) {
            val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            val currentView = activity!!.currentFocus

            // With nothing focused, a new View built on the activity supplies the token instead.
            inputManager.hideSoftInputFromWindow((currentView ?: View(activity)).windowToken, 0)
        }
    }

    fun selectBike(position: Int) {
        // If the position differs from the current one, the listener set in onCreateView fires and
        // calls back into the presenter.
        spinnerBikes.setSelection(position)
    }

    fun selectModel(position: Int) {
        spinnerModel.setSelection(position)
    }

    fun selectYear(position: Int) {
        spinnerYear.setSelection(position)
    }

    fun showProgressBikes() {
        // The guard makes this a no-op before onCreateView has bound the bar.
        if (this::progressBrand.isInitialized) {
            progressBrand.visibility = View.VISIBLE
        }
    }

    fun showProgressModels() {
        if (this::progressModel.isInitialized) {
            progressModel.visibility = View.VISIBLE
        }
    }

    fun showProgressYears() {
        if (this::progressYear.isInitialized) {
            progressYear.visibility = View.VISIBLE
        }
    }

    fun showPicture(file: File) {
        setPicture(file, imageProfile)
    }

    fun showPicture(url: String) {
        // The url is treated as a path appended to the base string held in
        // R.string.config_resources.
        Glide.with(this)
                .load(getString(R.string.config_resources) + url)
                .into(imageProfile)
    }

    private fun setPicture(pictureFile: File, imageView: ImageView) {
        // Zero sizes become 1 so the division below cannot divide by zero.
        val targetW = if (imageView.width == 0) 1 else imageView.width
        val targetH = if (imageView.height == 0) 1 else imageView.height

        // Get the dimensions of the bitmap
        val bmOptions = BitmapFactory.Options()
        // This first pass only reads the image dimensions into outWidth and outHeight and
        // allocates no pixels.
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(pictureFile.absolutePath, bmOptions)
        var photoW = bmOptions.outWidth
        var photoH = bmOptions.outHeight

        // Determine how much to scale down the image; before layout the view has no size to scale
        // to, so the picture is decoded at full size.
        val scaleFactor = if (imageView.width == 0 || imageView.height == 0) 1 else Math.min(photoW / targetW, photoH / targetH)

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false
        // Example: a 4000x3000 photo in a 400x300 view gives min(4000/400, 3000/300) = 10, and the
        // decoder rounds down to a power of two, 8. A photo smaller than the view gives 0, which
        // the decoder treats as 1.
        bmOptions.inSampleSize = scaleFactor
        bmOptions.inPurgeable = true

        val bitmap = BitmapFactory.decodeFile(pictureFile.absolutePath, bmOptions)
        // decodeFile returns null when the file can't be decoded; the view then keeps its previous
        // image.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        }
    }
}
