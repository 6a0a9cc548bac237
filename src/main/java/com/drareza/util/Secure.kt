package com.drareza.util

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object Secure {

    /**
     * The device's ANDROID_ID; empty when there is no context or the platform has none.
     */
    fun getDeviceId(context: Context?): String {
        return context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of the text.
     */
    fun md5(text: String): String {
        // "%02x" pads every byte to two hex digits, so the 16-byte digest always gives 32
        // characters; a negative byte such as -1 becomes "ff".
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
