/*
 * Int codes kept in TravelPoint.status, which starts at READY's value.
 */
package com.drareza.model.entity

enum class TravelPointStatus(val value: Int) {
    READY(0),

    SENDING(1),

    SENT(2)
}
