package com.drareza.model.repository

interface IEctsRepository {
    /**
     * The id and message id may be null; forces, speed and position are sent as separate values.
     */
    fun sendPoint(
        id: Int?,
        gMaxForce: Double,
        speedAvg: Float,
        status: String,
        latitude: Double,
        longitude: Double,
        forceX: Double,
        forceY: Double,
        forceZ: Double,
        speed: Float,
        mode: String,
        messageId: String?,
        successListener: (response: Int) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * The chat id may be null.
     */
    fun sendMessage(
        messageId: String,
        deviceId: String,
        chatId: String?,
        time: Long,
        type: String,
        text: String,
        latitude: Double,
        longitude: Double,
        successListener: (response: String) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )
}
