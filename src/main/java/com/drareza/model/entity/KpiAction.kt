/*
 * Holds a KPI action's type, timezone offset text and optional resource, all defaulted.
 */
package com.drareza.model.entity

data class KpiAction(
    var type: KpiActionType = KpiActionType.KPI_ACTION_NONE,
    var timezone: String = "+0100",
    var resource: String? = null
)
