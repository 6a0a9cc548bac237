package com.drareza.model.entity

/**
 * Represents a bike model
 */
class BikeModel {
    var id = 0
    var model = ""
    var bikeBrand: BikeBrand? = null
    var bikeYears = ArrayList<BikeYear>()
    var selectedBikeYear: BikeYear? = null

    /**
     * Creates an exact copy of this model
     */
    fun copy(): BikeModel {
        val model = BikeModel()
        model.id = id
        model.model = this.model
        // The years and selected year are copied; the parent brand is shared, since copying it
        // would copy its models, and each of them this brand again, without end.
        model.bikeBrand = bikeBrand
        for (year in bikeYears) {
            model.bikeYears.add(year.copy())
        }
        model.selectedBikeYear =
            if (selectedBikeYear != null) selectedBikeYear!!.copy() else null

        return model
    }

    /**
     * Finds a year, depending on the position in the array
     * if there are no more coincidences then returns NULL
     */
    fun findYear(position: Int): BikeYear? {
        // Any index at or past the end gives null, so callers can step through positions until
        // null.
        if (position < bikeYears.size)
            return bikeYears[position]
        return null
    }
}
