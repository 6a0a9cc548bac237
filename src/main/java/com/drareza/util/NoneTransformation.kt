package com.drareza.util

import android.graphics.Rect
import android.text.method.TransformationMethod
import android.view.View

/**
 * Shows the text as typed; set on a password field to reveal the password.
 */
class NoneTransformation : TransformationMethod {

    /**
     * Returns the text unchanged, so no character is masked.
     */
    override fun getTransformation(source: CharSequence?, view: View?): CharSequence? = source

    /**
     * Focus changes need no handling, as nothing is transformed.
     */
    override fun onFocusChanged(view: View?, sourceText: CharSequence?, focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {}
}
