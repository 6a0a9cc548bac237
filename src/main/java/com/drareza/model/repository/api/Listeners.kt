package com.drareza.model.repository.api

// Callback shapes of the repository interfaces, shortened for the implementations' signatures.
typealias OnSuccess<T> = (T) -> Unit

/**
 * The shape of every errorListener parameter: a code and a message.
 */
typealias OnError = (code: Int, error: String) -> Unit
