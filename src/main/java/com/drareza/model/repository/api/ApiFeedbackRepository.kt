package com.drareza.model.repository.api

import android.os.Handler
import android.os.Looper
import com.drareza.model.entity.Feedback
import com.drareza.model.repository.IFeedbackRepository
import com.drareza.service.IApiService
import timber.log.Timber

/**
 * The API service is never used. This repository does not talk to the network.
 */
class ApiFeedbackRepository(private val apiService: IApiService?): IFeedbackRepository {
    private val URL_FEEDBACK = "/feedback"

    /**
     * The error handler is never called. The completion handler always receives true, on the main
     * thread, about two seconds later.
     */
    override fun feedback(
        feedback: Feedback,
        completionHandler: (isSuccess: Boolean) -> Unit,
        errorHandler: (statusCode: Int, message: String) -> Unit
    ) {
        Timber.i("[ApiFeedbackRepository::feedback]: Feedback = $feedback")
        // Nothing is sent; reports success after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            completionHandler(true)
        }, 2000)
    }
}
