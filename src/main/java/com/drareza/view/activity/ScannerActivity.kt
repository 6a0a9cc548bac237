/*
 * Scans QR codes continuously with the ZXing embedded barcode view and hands the first decoded
 * text to a ScannerContract presenter. An optional "mode" string from the launching intent goes to
 * the presenter. The presenter then answers through returnWithResult, returnWithFail,
 * showNotValidCodeError, resume or stop. The activity lifecycle events are forwarded to a
 * CaptureManager created in onCreate, so the !! calls in those methods rely on onCreate having run
 * first.
 */
package com.drareza.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity

import com.drareza.R
import com.drareza.contract.ScannerContract
import com.drareza.presenter.ScannerPresenter
import com.drareza.util.setTransparentStatusBar
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.CompoundBarcodeView

import es.dalvavan.yalert.Yalert

class ScannerActivity : AppCompatActivity(), ScannerContract.IView {

    private lateinit var qrScanner: CompoundBarcodeView

    private lateinit var presenter: ScannerContract.IPresenter

    private var mCaptureMgr: CaptureManager? = null

    /**
     * The scanner is paused before the text reaches the presenter, so no further decodes arrive
     * while it is handled. Scanning restarts only when resume() is called.
     */
    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            if (result.text != null) {
                qrScanner.pause()
                presenter.onResult(result.text)
            }
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        setContentView(R.layout.activity_scanner)

        qrScanner = findViewById(R.id.qr_scanner)
        // mode is null when the intent has no extras or no "mode" key.
        val mode: String? = intent.extras?.getString("mode", null)
        presenter = ScannerPresenter(this, mode)
        presenter.init()

        mCaptureMgr = CaptureManager(this, qrScanner)
        qrScanner.decodeContinuous(callback)

    }

    override fun showNotValidCodeError() {
        Yalert.error(this)
            .setTitle(getString(R.string.alert_error))
            .setMessage("Código QR no válido.")
            .show()
    }

    override fun returnWithResult(resource: String) {
        val returnIntent = Intent()
        // The caller reads the scanned value from the "resource" extra of the result intent.
        returnIntent.putExtra("resource", resource)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun returnWithFail() {
        val returnIntent = Intent()
        // An empty intent is returned with RESULT_CANCELED, so the caller gets no "resource"
        // extra.
        setResult(Activity.RESULT_CANCELED, returnIntent)
        finish()
    }

    override fun resume() {
        qrScanner.resume()
    }

    override fun stop() {
        qrScanner.pause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The scanner view gets the key event first. It falls through to the default handling only
        // if the view does not consume it.
        return qrScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        mCaptureMgr!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        mCaptureMgr!!.onPause()
    }

    override fun onDestroy() {
        // The CaptureManager is released before super.onDestroy() tears down the activity.
        mCaptureMgr!!.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The CaptureManager adds its own state to the bundle after the framework has saved the
        // view state.
        mCaptureMgr!!.onSaveInstanceState(outState)
    }
}
