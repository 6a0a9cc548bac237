/*
 * Stores the chosen ECTS sensitivity level through the settings interactor and mirrors it in the
 * view. On creation it writes `PREFERENCE_ECTS` as true and disables the low option when the
 * sensor's maximum range is at or below a threshold. It then replays the stored level through the
 * matching selection handler, so that level is written back again.
 */
package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.EctsSettingsSheetContract
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.service.SensorService

/**
 * The concrete Presenter class for EctsSettings
 */
class EctsSettingsPresenter(
    private val view: EctsSettingsSheetContract.IView,
    private val settingsInteractor: AppSettingsInteractor?)
    :
    EctsSettingsSheetContract.IPresenter {

    override fun onHighSelected() {
        // With a null interactor only the view changes and nothing is saved.
        settingsInteractor?.setEctsRange(Constant.ECTS_SETTING_HIGH)
        view.selectHigh()
    }

    override fun onLowSelected() {
        settingsInteractor?.setEctsRange(Constant.ECTS_SETTING_LOW)
        view.selectLow()
    }

    override fun onMediumSelected() {
        settingsInteractor?.setEctsRange(Constant.ECTS_SETTING_MEDIUM)
        view.selectMedium()
    }

    init {
        settingsInteractor?.preferencesService?.putBoolean(Constant.PREFERENCE_ECTS, true)
        if(SensorService.getMaximumRange() <= Constant.ECTS_SENSOR_TO_DISABLE_LOW)
            // Disabling low does not stop a stored low level from being reselected below.
            view.disableLow()
        val level = settingsInteractor?.getEctsRange()
        if(level != null) {
            when (level) {
                Constant.ECTS_SETTING_HIGH -> onHighSelected()
                Constant.ECTS_SETTING_MEDIUM -> onMediumSelected()
                Constant.ECTS_SETTING_LOW -> onLowSelected()
                else -> onMediumSelected()
            }
        }
        else
            onMediumSelected()
    }
}
