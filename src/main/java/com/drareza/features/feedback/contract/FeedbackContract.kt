/*
 * Defines the three roles of the feedback screen: a presenter that receives user events, a view
 * that closes the sheet and shows alerts, and a use case that holds the draft feedback and saves
 * it. Save results come back through SaveFeedbackListener, whose four callbacks cover success, a
 * server message, no connection and invalid fields.
 */
package com.drareza.features.feedback.contract

import com.drareza.model.entity.Feedback

interface FeedbackContract {

    interface IPresenter {
        fun onCloseClick()
        fun onRateRecommend(stars: Int)
        fun onRateSimplicity(stars: Int)
        fun onSaveClick()
        fun onSelectSubject(index: Int)
        fun onChangeRoutes(value: Boolean)
        fun onChangeComment(comment: String)
        fun onChangeReason(reason: String)
    }

    interface IView {
        fun closeSheet()
        fun showError(message: String)
        fun showNetworkError()
        fun showWarning(message: String)
        fun showFillError()
    }

    interface IUseCase {
        fun rateRecommend(stars: Int)
        fun rateSimplicity(stars: Int)
        fun save(listener: SaveFeedbackListener)
        fun selectSubject(index: Int)
        fun useAllRoutes(value: Boolean)
        fun setComment(comment: String)
        fun setReason(reason: String)
        fun getFeedbackEntity(): Feedback
        fun checkValidFeedback(feedback: Feedback): Boolean

        /**
         * These are the outcome callbacks for save. FeedbackInteractor raises onFieldError before
         * any repository call when validation fails.
         */
        interface SaveFeedbackListener {
            fun onSaveSuccess()
            fun onError(message: String)
            fun onNetworkError()
            fun onFieldError()
        }
    }

}
