/*
 * Gives each notification subtype an integer code; JSON uses separate strings.
 */
package com.drareza.model.entity

enum class NotificationSubtype(val value: Int) {
    ACCIDENT_MANUAL(0),
    ACCIDENT_AUTO(1),
    BREAK(2),
    PETROL(3),
    LOST(4),
    PRICK(5)
}
