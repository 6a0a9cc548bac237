/*
 * Route states, each carrying an integer code: 0, 1 or 2.
 */
package com.drareza.model.entity

enum class RouteStatus(val value: Int) {
    NONE(0),
    ONROUTE(1),
    PAUSED(2)
}
