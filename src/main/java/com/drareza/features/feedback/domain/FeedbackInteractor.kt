/*
 * Keeps one mutable Feedback draft that every setter writes into, and sends it through the
 * repository on save. save first checks that the comment and reason are non-empty and that a
 * subject is chosen. If that check fails, it reports a field error without calling the repository.
 * Repository failures are split by error code into network errors and general errors.
 */
package com.drareza.features.feedback.domain

import com.drareza.Constant
import com.drareza.features.feedback.contract.FeedbackContract
import com.drareza.model.entity.Feedback
import com.drareza.model.repository.IFeedbackRepository

class FeedbackInteractor(private val feedbackRepository: IFeedbackRepository) : FeedbackContract.IUseCase {

    /**
     * This is the single draft shared by all methods. It is created once per interactor, so its
     * values persist across save attempts, including after a successful save.
     */
    var feedback = Feedback()

    /**
     * A subject of -1 counts as not chosen. Ratings and the routes flag are not checked, so any
     * value passes.
     */
    override fun checkValidFeedback(feedback: Feedback): Boolean {
        return feedback.comment.isNotEmpty() &&
            feedback.reason.isNotEmpty() &&
            feedback.subject != -1
    }

    override fun rateRecommend(stars: Int) {
        feedback.recommend = stars
    }

    override fun rateSimplicity(stars: Int) {
        feedback.simplicity = stars
    }

    override fun save(listener: FeedbackContract.IUseCase.SaveFeedbackListener) {

        if (this.checkValidFeedback(this.feedback).not()) {
            listener.onFieldError()
            return
        }

        feedbackRepository.feedback(
            feedback,
            {listener.onSaveSuccess()},
            {code, it -> if(code == Constant.ERROR_NOT_REACHABLE) {
                    listener.onNetworkError()
                }
                else{
                    listener.onError(it)
                }
            }
        )
    }

    override fun selectSubject(index: Int) {
        feedback.subject = index
    }

    override fun useAllRoutes(value: Boolean) {
        feedback.useAllRoutes = value
    }

    /**
     * Returns the live draft object itself, so a caller that changes it also changes what the next
     * save sends.
     */
    override fun getFeedbackEntity(): Feedback {
        return feedback
    }

    override fun setComment(comment: String) {
        feedback.comment = comment
    }

    override fun setReason(reason: String) {
        feedback.reason = reason
    }
}
