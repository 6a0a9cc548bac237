/*
 * Alert kinds, each carrying a fixed integer code from 0 to 5.
 */
package com.drareza.model.entity

enum class GroupAlertType(val value: Int) {

	ACCIDENT_MANUAL(0),
	ACCIDENT_AUTO(1),
	BREAK(2),
	PETROL(3),
	LOST(4),
	PRICK(5)

}
