package com.drareza.model.entity

/**
 * Forwards its three properties to the DrareZaProduct constructor in the same order.
 */
data class InsuranceProduct(
    var a: Int,
    var b: Double,
    var c: String) :
    DrareZaProduct(a, b, c)
