/*
 * Stores and reads app settings as key-value pairs in one private SharedPreferences file, whose
 * name is built from this class. createInstance must run before getInstance, because the lateinit
 * field cannot be read until it is set. Each write takes a fresh editor and calls commit(), so the
 * value is saved synchronously before the call returns. Each read reopens the same file.
 */
package com.drareza.service

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesService private constructor(val context : Context) : IPreferencesService {

    companion object {

        /**
         * Holds the one shared service. Reading it before createInstance has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sharedPreferencesInstance : SharedPreferencesService

        /**
         * Calling this again replaces the shared service with one bound to the new context.
         */
        fun createInstance (context : Context) {
            sharedPreferencesInstance = SharedPreferencesService(context)
        }

        fun getInstance() : SharedPreferencesService {
            return sharedPreferencesInstance
        }
    }

    override fun init() {}

    override fun remove(key: String) {
        this.getWritter().remove(key).commit()
    }

    override fun readString(key: String): String? {
        return this.getReader().getString(key, null)
    }

    override fun readInt(key: String): Int? {
        // A missing key returns IPreferencesService.NO_INT_VALUE, not null.
        return this.getReader().getInt(key, IPreferencesService.NO_INT_VALUE)
    }

    override fun readBoolean(key: String): Boolean? {
        // Checking contains first makes a missing key return null, which keeps it apart from a
        // stored false.
        if ( !this.getReader().contains(key) )
            return null
        return this.getReader().getBoolean(key, false)
    }

    override fun readFloat(key: String): Float? {
        // A missing key reads as 0f.
        return this.getReader().getFloat(key, 0f)
    }

    override fun putString(key: String, value: String) {
        this.getWritter().putString(key, value).commit()
    }

    override fun putInt(key: String, value: Int) {
        this.getWritter().putInt(key, value).commit()
    }

    override fun putBoolean(key: String, value: Boolean) {
        this.getWritter().putBoolean(key, value).commit()
    }

    override fun putFloat(key: String, value: Float) {
        this.getWritter().putFloat(key, value).commit()
    }

    private fun getWritter() : SharedPreferences.Editor {
        // The file name is the Class toString, such as "class
        // com.drareza.service.SharedPreferencesService", so the reader and the writer always use
        // the same file.
        return context.getSharedPreferences(SharedPreferencesService::class.java.toString(), Context.MODE_PRIVATE).edit()
    }

    private fun getReader() : SharedPreferences {
        return context.getSharedPreferences(SharedPreferencesService::class.java.toString(), Context.MODE_PRIVATE)
    }
}
