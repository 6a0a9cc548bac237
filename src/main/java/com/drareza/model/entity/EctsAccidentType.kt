/*
 * Accident classification levels, with integer codes 0 for possible and 1 for confirmed.
 */
package com.drareza.model.entity

enum class EctsAccidentType(val value: Int) {
    POSSIBLE(0),
    CONFIRMED(1)

}
