/*
 * Opens the app's SQLite file at schema version 10 through SQLiteOpenHelper. The companion holds
 * one nullable shared helper that callers set and read. onCreate and onUpgrade do no work.
 */
package com.drareza.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SqliteDatabase(context : Context) : SQLiteOpenHelper(context, DATABASE_NAME,null, DATABASE_VERSION) {

    companion object {

        private const val DATABASE_VERSION      = 10
        private const val DATABASE_NAME         = "DrareZa.db"
        private var instance : SqliteDatabase? = null

        fun getInstance() : SqliteDatabase? {
            return instance
        }

        /**
         * Passing null clears the shared helper. Nothing here closes the helper it replaces.
         */
        fun setInstance(database : SqliteDatabase?) {
            instance = database
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {

    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

}
