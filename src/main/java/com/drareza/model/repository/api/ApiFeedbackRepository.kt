package com.drareza.model.repository.api

import com.drareza.Constant
import com.drareza.model.entity.ApiError
import com.drareza.model.entity.Feedback
import com.drareza.model.repository.IFeedbackRepository
import com.drareza.service.IApiService
import com.google.gson.Gson
import timber.log.Timber

class ApiFeedbackRepository(private val apiService: IApiService): IFeedbackRepository {
    private val URL_FEEDBACK = "/feedback"

    /**
     * The response body is not read: any success reports true.
     */
    override fun feedback(
        feedback: Feedback,
        completionHandler: (isSuccess: Boolean) -> Unit,
        errorHandler: (statusCode: Int, message: String) -> Unit
    ) {
        Timber.i("[ApiFeedbackRepository::feedback]: Feedback = $feedback")
        if (!apiService.checkConnectivity()) {
            errorHandler(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }

        val parameters = hashMapOf(
            "subject" to feedback.subject.toString(),
            "comment" to feedback.comment,
            "useAllRoutes" to feedback.useAllRoutes.toString(),
            "reason" to feedback.reason,
            "simplicity" to feedback.simplicity.toString(),
            "recommend" to feedback.recommend.toString()
        )

        apiService.post(URL_FEEDBACK, parameters, null,
            successHandler = {
                completionHandler(true)
            },
            errorHandler = { _, error ->
                // Error bodies are ApiError JSON; anything else is passed on raw with ERROR_UNKNOWN.
                val apiError = runCatching { Gson().fromJson(error, ApiError::class.java) }.getOrNull()
                if (apiError != null) {
                    errorHandler(apiError.state, apiError.message)
                } else {
                    errorHandler(Constant.ERROR_UNKNOWN, error)
                }
            })
    }
}
