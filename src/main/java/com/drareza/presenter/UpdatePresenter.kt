package com.drareza.presenter

import com.drareza.contract.UpdateContract
import com.drareza.model.entity.Update

/**
 * Presenter for app update notifications.
 *
 * Displays appropriate UI based on whether update is required or optional.
 *
 * @property view UpdateContract.IView for UI interactions
 * @property update Update data containing content and required status
 */
class UpdatePresenter(
    private val view: UpdateContract.IView,
    private val update: Update) : UpdateContract.IPresenter {

    /**
     * With no content, neither dialog is shown.
     */
    override fun init() {
        // View: Show different dialogs if update is required or optional.
        if (update.required) { // Required update
            update.content?.let { view.showRequiredUpdate(it) }
        } else { // Optional update
            update.content?.let { view.showUpdate(it) }
        }
    }

    override fun onDownloadClick() {
        view.onDownloadClick()
    }

    override fun onIgnoreClick() {
        view.onIgnoreClick()
    }
}
