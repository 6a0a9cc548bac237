/*
 * Contact name and phone pair; id defaults to 0 when omitted.
 */
package com.drareza.model.entity

data class EmergencyContact (
	val id: Int = 0,
	val name: String,
	val phone: String
)
