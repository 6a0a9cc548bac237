/*
 * Stateless helpers that convert between java.util.Date, text and epoch numbers, and print dates
 * as day, month name and year. Each parse and format builds a new SimpleDateFormat, so the
 * device's default locale and time zone apply.
 */
package com.drareza.util

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date

object Dater {

    val currentDateUTC: Date
        get() = Date(System.currentTimeMillis())

    /**
     * Throws ParseException when the text does not fit the pattern.
     */
    fun createDate(dateString: String, inputFormat: String = "yyyy-MM-dd'T'HH:mm:ssz"): Date {
        return SimpleDateFormat(inputFormat).parse(dateString)
    }

    /**
     * The month goes straight into Date.month, so it counts from 0: createFrom(2020, 0, 15) gives
     * the 15th of the first month of 2020 and keeps the current time of day.
     */
    fun createFrom(year: Int, month: Int, dayOfMonth: Int): Date {
        return Date().apply {
            this.year = year - 1900
            this.month = month
            this.date = dayOfMonth
        }
    }

    fun createFrom(dateString: String, inputFormat: String): Date {
        return SimpleDateFormat(inputFormat).parse(dateString)
    }

    /**
     * Takes the number as milliseconds, while toTimestamp and humanFormat(Int) work in seconds.
     */
    fun createFrom(timestamp: Int): Date {
        return Date().apply { time = timestamp.toLong() }
    }

    fun createFromTimestamp(timestamp: Long): Date {
        return Date(timestamp)
    }

    fun toTimestamp(date: String): Int {
        // Parses to local midnight, then divides milliseconds by 1000 to get seconds.
        return (createFrom(date, "yyyy-MM-dd").time / 1000).toInt()
    }

    fun format(date: Date, format: String): String {
        return SimpleDateFormat(format).format(date)
    }

    fun getCurrentDate(): Date {
        // Like any java.util.Date, the year counts from 1900; callers add 1900 for the full year.
        return Date()
    }

    /**
     * The months array needs at least 12 names, with index 0 for the first month.
     */
    fun humanFormat(date: Date, months: Array<String>): String {
        return String.format(
            "%d %s %d",
            date.date,
            months[date.month],
            date.year + 1900
        )
    }

    fun humanFormat(timestamp: Int, months: Array<String>): String {
        val date = Timestamp(timestamp.toLong())
        // Takes the number as seconds: 86400 becomes 86400000 ms, which is one day after the
        // epoch.
        return humanFormat(Date(date.time * 1000), months)
    }

    fun humanFormatWithTime(date: Date, months: Array<String>): String {
        return String.format(
            "%d %s %d %02d:%02d",
            date.date,
            months[date.month],
            date.year + 1900,
            date.hours,
            date.minutes
        )
    }
}
