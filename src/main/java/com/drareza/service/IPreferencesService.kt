/*
 * Typed access: reads of strings, booleans, ints and floats return nullable values, each with a
 * matching put; remove drops a key, and NO_INT_VALUE holds Int.MIN_VALUE.
 */
package com.drareza.service

/**
 * Preferences service which provides a key/value storage
 */
interface IPreferencesService {
    companion object {
        val NO_INT_VALUE = Int.MIN_VALUE
    }
    fun init()
    fun readString(key: String): String?
    fun putString(key: String, value: String)
    fun readBoolean(key: String): Boolean?
    fun putBoolean(key: String, value: Boolean)
    fun readInt(key: String): Int?
    fun putInt(key: String, value: Int)
    fun readFloat(key: String): Float?
    fun putFloat(key: String, value: Float)
    fun remove(key: String)
}
