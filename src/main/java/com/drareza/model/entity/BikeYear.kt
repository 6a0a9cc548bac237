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
        // The parent model is shared, not copied: copying it would copy its years, and each of
        // them this model again, without end.
        year.bikeModel = this.bikeModel

        return year
    }
}
