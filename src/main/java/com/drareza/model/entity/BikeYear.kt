package com.drareza.model.entity

/**
 * Represents a bike year
 */
class BikeYear {
    var id = 0
    var year = ""
    var bikeModel: BikeModel? = null

    /**
     * Creates an exact copy of this year
     */
    fun copy(): BikeYear {
        val year = BikeYear()
        year.id = id
        year.year = this.year
        val model = this.bikeModel
        // The parent model is copied rather than shared, so the new year is independent of this
        // one.
        year.bikeModel = if (model != null) model.copy() else null

        return year
    }
}
