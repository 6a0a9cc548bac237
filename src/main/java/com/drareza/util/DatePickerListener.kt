/*
 * Callback through which a date picker hands back the chosen year, month and day.
 */
package com.drareza.util

interface DatePickerListener {
    fun onDateSelected(year: Int, month: Int, day: Int)
}
