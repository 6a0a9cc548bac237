/*
 * Declares sending one Feedback, answered with a Boolean or an error code and message.
 */
package com.drareza.model.repository

import com.drareza.model.entity.Feedback

interface IFeedbackRepository {

    fun feedback(
        feedback: Feedback,
        completionHandler: (Boolean) -> Unit,
        errorHandler: (code: Int, error: String) -> Unit
    )
}
