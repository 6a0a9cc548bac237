/*
 * Realm-stored travel record keyed by id, whose initializer sets status to RouteStatus.NONE's
 * value.
 */
package com.drareza.model.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Travel object.
 */

open class Travel : RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var time: Long = 0L
    var distance: Double = 0.0
    var status: Int = 0
    var duration: Int = 0
    var averageSpeed: Int = 0

    init {
        status = RouteStatus.NONE.value
    }
}
