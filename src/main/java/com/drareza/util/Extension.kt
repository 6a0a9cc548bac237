/*
 * Top-level extension functions with no shared state, used for number rounding, dp-to-pixel
 * conversion, images, window and view settings, and text. A bitmap loaded from a file is decoded,
 * turned upright from its EXIF orientation, and then scaled so its longer side equals maxSize. The
 * two badge functions share one layout rule: child 2 of a bottom-navigation item view is the badge
 * slot that setBadge fills and clearBadge empties.
 */
package com.drareza.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView

import com.drareza.R
import com.drareza.model.interactor.AppSettingsInteractor
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import kotlin.math.PI

import timber.log.Timber

/**
 * Builds 10^decimals by repeated multiplication. For 3.14159.round(2) the multiplier is 100, so
 * 314.159 rounds to 314 and the result is 3.14. A decimals value of 0 or less leaves the
 * multiplier at 1, which rounds to a whole number.
 */
fun Double.round(decimals: Int): Double {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    return Math.round(this * multiplier) / multiplier
}

fun Activity.dpToPx(dp: Int): Int {
    val densityDpi = resources.displayMetrics.densityDpi
    // Float division keeps the fractional density: 420 dpi gives 2.625, so 10 dp becomes 26 px.
    return Math.round(dp * (densityDpi / 160f))
}

fun Context.dpToPx(dp: Int): Int {
    val densityDpi = resources.displayMetrics.densityDpi
    // Same as the Activity version: below 160 dpi the factor stays above 0, e.g. 0.75 at 120 dpi.
    return Math.round(dp * (densityDpi / 160f))
}

@Suppress("unused")
fun Activity.resizeBitmap(inputStream: InputStream, maxSize: Int, quality: Int = 100): Bitmap {
    val baos = ByteArrayOutputStream()
    // BitmapFactory returns null for data it cannot decode, and the next call then throws a
    // NullPointerException.
    val originBmp = BitmapFactory.decodeStream(inputStream)
    originBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
    return resizeBitmap(originBmp, maxSize)
}

@Suppress("unused")
fun Activity.resizeBitmap(file: File, maxSize: Int, quality: Int = 100): Bitmap {
    val baos = ByteArrayOutputStream()
    var bmp = BitmapFactory.decodeFile(file.path)
    bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
    // The rotation runs before the resize, so the resize measures the sides as they will be
    // displayed.
    bmp = bmp.applyExif(file.absolutePath)
    return resizeBitmap(bmp, maxSize)
}

/**
 * Only the 90, 180 and 270 degree tags add a rotation, and any other tag value keeps an identity
 * matrix. Rotating by 90 swaps the sides, so 4000x3000 becomes 3000x4000. If the file's EXIF
 * cannot be read, the exception is printed and the function returns null.
 */
fun Bitmap.applyExif(imagePath: String): Bitmap? {
    try {
        val ei = ExifInterface(imagePath)
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(270f)
            }
        }
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

/**
 * The longer side becomes maxSize and the other side scales in proportion, truncated by toInt.
 * With maxSize 1024, 4000x3000 becomes 1024x768, and a square image takes the else branch. Smaller
 * images are scaled up. A very thin image such as 1x5000 gets a width of 0, which
 * createScaledBitmap rejects.
 */
fun Activity.resizeBitmap(bitmap: Bitmap, maxSize: Int, quality: Int = 100): Bitmap {
    var height: Int
    var width: Int
    val originWidth = bitmap.width
    val originHeight = bitmap.height
    if (originWidth > originHeight) {
        width = maxSize
        height = (originHeight * (width.toFloat() / originWidth)).toInt()
    } else {
        height = maxSize
        width = (originWidth * (height.toFloat() / originHeight)).toInt()
    }
    Timber.i("[Activity::resizeBitap]: new bitmap size = ${width}x${height}")
    return Bitmap.createScaledBitmap(bitmap, width, height, true)
}

fun Activity.createImageFile(): File {
    // Create an image file name
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
    val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    // createTempFile adds random characters after the prefix, so two calls in the same second
    // still get different files. It creates the file empty on disk. If storageDir is null, the
    // system temp directory is used.
    return File.createTempFile(
        "JPEG_${timeStamp}_", /* prefix */
        ".jpg", /* suffix */
        storageDir /* directory */
    )
}

fun Activity.setTransparentStatusBar() {
    // The translucent flag must be cleared and the system-bar-backgrounds flag added before
    // statusBarColor takes effect.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // This assignment replaces every other systemUiVisibility flag. Layout-fullscreen lets
        // content draw under the bar, and light-status-bar gives dark icons.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
    window.statusBarColor = Color.TRANSPARENT
}

fun View.setMarginTop(marginTop: Int) {
    // The cast throws unless the view's parent supplies MarginLayoutParams. Setting the margins
    // also resets left, right and bottom to 0, and assigning layoutParams again requests a new
    // layout.
    val menuLayoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    menuLayoutParams.setMargins(0, marginTop, 0, 0)
    this.layoutParams = menuLayoutParams
}

fun Activity.isShown() : Boolean {
    // The function reports false when there is no window. decorView.isShown is true only while the
    // view and all its ancestors are visible and attached.
    window?.let {
        return it.decorView.isShown
    }
    return false
}

fun Activity.keepScreenOn(appSettingsInteractor: AppSettingsInteractor) {
    // The flag stays on the window, so this must be called again whenever the setting changes.
    if (appSettingsInteractor.getKeepScreenOn()) {
        Timber.i("[Activity::keepScreenOn]: On")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        Timber.i("[Activity::keepScreenOn]: Off")
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

fun WebView.loadData(data: String) {
    // With three arguments, this call resolves to WebView's own loadData rather than to this
    // extension. The data goes into the body as it is, under a zero-margin, 14px style.
    this.loadData("<html><head><style>body{margin:0; padding:0;font-size:14px;}</style></head><body>${data}</body></html>", "text/html", "UTF-8")
}

fun Bundle.toMap(): Map<String, String> {
    val map = HashMap<String, String>()
    for (key in keySet()) {
        // A null value becomes the text "null", and any other value becomes its toString text.
        val value = get(key).toString()
        Timber.i("key: $key -> $value")
        map[key] = value
    }
    return map
}

// Replaces accented Latin letters with their unaccented counterparts
fun String.normalize(): String {

    // This array and replacements are matched by index, and each holds 48 entries. Only
    // precomposed letters match, so a base letter followed by a combining accent passes through
    // unchanged. For example, "Ação" becomes "Acao" and keeps its length.
    var original = arrayOf('Á', 'À', 'Â', 'Ã', 'Ä', 'á', 'à', 'â', 'ã', 'ä', 'È', 'É', 'Ê', 'Ë', 'è', 'é', 'ê', 'ë', 'Í', 'Ì', 'Ï', 'Î', 'í', 'ì', 'ï', 'î', 'Ó', 'Ò', 'Ô', 'Õ', 'Ö', 'ó', 'ò', 'ô', 'õ', 'ö', 'Ü', 'Ú', 'Û', 'Ù', 'ü', 'ú', 'û', 'ù', 'Ç', 'ç', 'ñ', 'Ñ')

    var replacements = arrayOf('A', 'A', 'A', 'A', 'A', 'a', 'a', 'a', 'a', 'a', 'E', 'E', 'E', 'E', 'e', 'e', 'e', 'e', 'I', 'I', 'I', 'I', 'i', 'i', 'i', 'i', 'O', 'O', 'O', 'O', 'O', 'o', 'o', 'o', 'o', 'o', 'U', 'U', 'U', 'U', 'u', 'u', 'u', 'u', 'C', 'c', 'n', 'N')

    return this.map {
        val index = original.indexOf(it)
        if (index >= 0) replacements[index] else it
    }.joinToString("")
}

fun BottomNavigationView.setBadge(pos: Int) {
    // Assumes the first child is the menu view. A pos outside the item range makes getChildAt
    // return null, and the cast then throws.
    val v: View = this.getChildAt(0)
    val bottomNavigationMenuView = v as BottomNavigationMenuView
    val viewItem: View = bottomNavigationMenuView.getChildAt(pos)
    val itemView: BottomNavigationItemView = viewItem as BottomNavigationItemView
    // Inflating only when there is no third child keeps repeated calls from stacking badges.
    if (itemView.getChildAt(2) == null) {
        LayoutInflater.from(context).inflate(R.layout.bar_badge, itemView, true)
    }
}

fun BottomNavigationView.clearBadge(pos: Int) {
    val v: View = this.getChildAt(0)
    val bottomNavigationMenuView = v as BottomNavigationMenuView
    val viewItem: View = bottomNavigationMenuView.getChildAt(pos)
    val itemView: BottomNavigationItemView = viewItem as BottomNavigationItemView
    // Removes only what sits at index 2, which matches the badge that setBadge attached.
    if (itemView.getChildAt(2) != null) {
        itemView.removeViewAt(2)
    }
}

/**
 * Multiplies by PI/180, so 180.0 becomes PI.
 */
fun Double.toRadians() = this * (PI / 180)

// One watcher for the edit screens' fields: each change of text goes to onChanged.
fun textWatcher(onChanged: (String) -> Unit) = object : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    // This runs on every change, including text set by code.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null) onChanged(s.toString())
    }
}
