/*
 * One reading of X, Y and Z forces and a latitude/longitude position, with the companion constants
 * giving each array index.
 */
package com.drareza.model.entity

class EctsTick {

    var forces = arrayOf(0.0, 0.0, 0.0)
    var location = arrayOf(0.0, 0.0)

    companion object {
        val FORCE_X = 0
        val FORCE_Y = 1
        val FORCE_Z = 2

        val LOCATION_LATITUDE = 0
        val LOCATION_LONGITUDE = 1
    }

}
