/*
 * Travel store opened by init and closed by close; getTravels returns its list through a callback.
 */
package com.drareza.service

import android.content.Context

import com.drareza.model.entity.Travel

interface IDatabaseService {

    fun init(context: Context)

    fun close()

    fun getTravels(callback: (List<Travel>) -> Unit)

    fun saveTravel(travel: Travel)

}
