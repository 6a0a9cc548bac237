/*
 * Turns a scanned QR text into a result for the view. Without SOS mode it expects JSON whose type
 * is travel and returns its resource; in SOS mode it returns the tail of the text. An invalid code
 * shows an error and resumes scanning, or in SOS mode reports failure.
 */
package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.ScannerContract
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class ScannerPresenter(val view: ScannerContract.IView, val mode: String? = null): ScannerContract.IPresenter {

    override fun init() {
        Timber.i("[ScannerPresenter::init]")
    }

    override fun onResult(text: String) {
        if (mode != Constant.QR_SCANNER_SOS) {
            try {
                // Trim control characters and strip escaping backslashes before parsing
                val jsonObject = JSONObject(text.trim { it <= ' ' }.replace(Regex("\\\\"), ""))
                // getString throws JSONException when a key is missing, so a code without type or
                // resource lands in the catch below.
                val type = jsonObject.getString("type")
                val resource = jsonObject.getString("resource")
                if (type == "travel") {
                    view.returnWithResult(resource)
                } else {
                    Timber.e("[ScannerPresenter::onResult]: not valid QR (type).")
                    view.showNotValidCodeError()
                    view.resume()
                }
            } catch (e: JSONException) {
                Timber.e("[ScannerPresenter::onResult]: not valid QR.")
                view.showNotValidCodeError()
                view.resume()
            }
        } else {
            if (text.length > 20) {
                Timber.i("qrCode = $text")
                // Keeps the last 20 characters: a 25-character text keeps indexes 5 to 24, and
                // then every slash is dropped, so the result can be shorter than 20. Texts of 20
                // characters or fewer fail.
                val shortCode = text.substring(text.length - 20, text.length)
                val url = shortCode.replace("/", "")
                view.returnWithResult(url)
            } else {
                Timber.i("text = $text")
                view.returnWithFail()
            }
        }

    }
}
