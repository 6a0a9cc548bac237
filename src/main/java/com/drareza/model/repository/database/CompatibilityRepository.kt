/*
 * Reads a token left in a User table of the given SQLite database and then empties that table, so
 * a later call finds no row and returns null. Any SQLiteException, such as one raised when the
 * table does not exist, makes the method return null instead of throwing.
 */
package com.drareza.model.repository.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.drareza.model.repository.ICompatibilityRepository

class CompatibilityRepository(private val database: SQLiteDatabase) : ICompatibilityRepository {

    // Returns the stored legacy token once and clears the old User table afterwards
    override fun getToken(): String? {
        try {
            // The WHERE clause skips rows whose token is an empty string, and only the first
            // matching row is read.
            val cursor = database.rawQuery("SELECT token FROM User WHERE token != '';", null)
            if (!cursor.moveToNext()) {
                cursor.close()
                return null
            }
            val index = cursor.getColumnIndex("token")
            val token = if (cursor.isNull(index)) {
                null
            } else {
                cursor.getString(index)
            }
            cursor.close()

            database.rawQuery("DELETE FROM User WHERE 1;", null).close()
            // delete() with a null where clause removes every row, so a stored token can be read
            // only once.
            database.delete("User", null, null)

            return token
        } catch (ex: SQLiteException) {
            return null
        }
    }

}
