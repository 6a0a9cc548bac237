/*
 * Relays user events from the sheet to the use case and turns save results into view calls. The
 * presenter acts as its own save listener: onSaveClick passes this to save, so success closes the
 * sheet, invalid fields show the fill warning, and failures show network or error alerts. It keeps
 * no state of its own.
 */
package com.drareza.features.feedback.view

import com.drareza.features.feedback.contract.FeedbackContract

class FeedbackPresenter(
    private val view: FeedbackContract.IView,
    private val interactor: FeedbackContract.IUseCase
) : FeedbackContract.IPresenter, FeedbackContract.IUseCase.SaveFeedbackListener {

    override fun onCloseClick() {
        view.closeSheet()
    }

    override fun onRateRecommend(stars: Int) {
        interactor.rateRecommend(stars)
    }

    override fun onRateSimplicity(stars: Int) {
        interactor.rateSimplicity(stars)
    }

    override fun onSaveClick() {
        interactor.save(this)
    }

    override fun onSelectSubject(index: Int) {
        interactor.selectSubject(index)
    }

    override fun onChangeRoutes(value: Boolean) {
        interactor.useAllRoutes(value)
    }

    override fun onChangeComment(comment: String) {
        interactor.setComment(comment)
    }

    override fun onChangeReason(reason: String) {
        interactor.setReason(reason)
    }

    /**
     * A successful save ends the same way as the close button, by dismissing the sheet.
     */
    override fun onSaveSuccess() {
        view.closeSheet()
    }

    override fun onError(message: String) {
        view.showError(message)
    }

    override fun onNetworkError() {
        view.showNetworkError()
    }

    override fun onFieldError() {
        view.showFillError()
    }
}
