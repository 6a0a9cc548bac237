/*
 * Deep link categories, each paired with a fixed integer code.
 */
package com.drareza.model.entity

enum class DeeplinkType(val value: Int) {
    NONE(0),
    TRAVEL(1),
    GROUP(2),
    DRAREZA(3),
    PUBLIC(4)
}
