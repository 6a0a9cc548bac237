/*
 * Sends a user's feedback form to the server by turning the Feedback fields into a string map and
 * passing the post to the request helper inherited from ApiRepository.
 */
package com.drareza.model.repository.api

import com.drareza.model.entity.Feedback
import com.drareza.model.repository.IFeedbackRepository
import com.drareza.service.IApiService
import timber.log.Timber

class ApiFeedbackRepository(apiService: IApiService) : ApiRepository(apiService), IFeedbackRepository {
    private val URL_FEEDBACK = "/feedback"

    /**
     * The answer's data is not read: any success reports true.
     */
    override fun feedback(
        feedback: Feedback,
        completionHandler: (isSuccess: Boolean) -> Unit,
        errorHandler: (statusCode: Int, message: String) -> Unit
    ) {
        Timber.i("[ApiFeedbackRepository::feedback]: Feedback = $feedback")
        val parameters = hashMapOf(
            "subject" to feedback.subject.toString(),
            "comment" to feedback.comment,
            "useAllRoutes" to feedback.useAllRoutes.toString(),
            "reason" to feedback.reason,
            "simplicity" to feedback.simplicity.toString(),
            "recommend" to feedback.recommend.toString()
        )

        // The second argument wraps the post so that request supplies the success and error
        // callbacks s and e that post receives.
        request("feedback", { s, e -> apiService.post(URL_FEEDBACK, parameters, null, s, e) },
            { true }, completionHandler, errorHandler)
    }
}
