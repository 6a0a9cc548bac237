/*
 * Archived image record parsed from JSON by Gson. The dateCreation text is then converted to a
 * Date using a date-time pattern.
 */
package com.drareza.model.entity

import com.drareza.util.Dater
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.util.Date

import org.json.JSONObject

import timber.log.Timber

data class ImageArchive(
	@SerializedName("common_photo") var photo: String? = null,
	@SerializedName("id") var id: Int = 0,
	@SerializedName("date_creation") var dateCreation: String? = null,
	var date: Date? = null
) {

	companion object {

		/**
		 * Returns null only if Gson parsing fails.
		 */
		fun fromJson(json: JSONObject) : ImageArchive? {
			var archive: ImageArchive? = null
			try {
				val parsed = Gson().fromJson(json.toString(), ImageArchive::class.java)
				// Assigned before the date is parsed, so a bad dateCreation still returns the
				// record, with date left null and the error logged.
				archive = parsed
				if (parsed.dateCreation != null)
					parsed.date = Dater.createFrom(parsed.dateCreation!!, "yyyy-MM-dd'T'HH:mm:ss")
			} catch (e: Exception) {
				Timber.e("[ImageArchive::fromJson]: Error parsing ImageArchive JSON object: ${e.message}")
			}
			return archive
		}

	}

}
