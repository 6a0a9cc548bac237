package com.drareza.model.entity

import com.google.gson.annotations.SerializedName

/**
 * Represents a bike brand
 */
class BikeBrand {
    var id: Int = 0
    @SerializedName ("name")
    var name: String = ""
    var bikeModels = ArrayList<BikeModel>()
    var selectedModel: BikeModel? = null

    /**
     * Creates an exact copy of this brand
     */
    fun copy(): BikeBrand {
        // Models and the selected model are copied too, so edits to the copy leave this brand
        // unchanged.
        val brand = BikeBrand()
        brand.id = id
        brand.name = name
        for (model in bikeModels)
            brand.bikeModels.add(model.copy())

        // The selection is a separate copy, not one of the entries in the copied list.
        brand.selectedModel = selectedModel?.copy()

        return brand
    }

    /**
     * Returns the model, found in the array at the specified position,
     * or null if no more matches found
     */
    fun findModel(position: Int): BikeModel? {
        // Any index at or past the end gives null, which ends a caller's scan over positions.
        if (position < bikeModels.size)
            return bikeModels[position]
        return null
    }
}
