/*
 * Gives each marker kind a fixed integer code, exposed as value.
 */
package com.drareza.model.entity

enum class MarkerType(val value: Int) {
    COORDINATE(0),
    START(1),
    STOP(2),
    END(3),
    STATION(4),
    WAYPOINT(5),
    START_NAVIGATION(6),
    GROUP_MEMBER_DISCONNECTED(7),
    GROUP_MEMBER(8)
}
