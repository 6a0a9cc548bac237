/*
 * Persists and restores four user settings, three booleans and an integer ECTS range, through an
 * optional preferences service, each under its own fixed key. loadSettings reads all four and
 * substitutes defaults for missing values. It writes those defaults back, stores the result in the
 * shared companion cache, and reports it to the listener. saveSettings writes a whole AppSettings
 * object, while the single-value getters and setters touch one key directly and never the cache.
 * Everything runs synchronously, and service calls do nothing when preferencesService is null.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.entity.AppSettings
import com.drareza.service.IPreferencesService
import timber.log.Timber

class AppSettingsInteractor(
    val preferencesService: IPreferencesService?
) {
    val SETTINGKEY_NOTIFICATIONS_ENABLED: String = "settings_notifications_enabled"
    val SETTINGKEY_SCREENON_ENABLED: String = "settings_screenon_enabled"
    val SETTINGKEY_NIGHTMODE_ENABLED: String = "settings_nightmode_enabled"
    val SETTINGKEY_ECTS: String = "settings_ects"

    /**
     * Shared by all instances. Only loadSettings assigns it, so after saveSettings or a setter it
     * still holds the last loaded values.
     */
    companion object Cache {
        var appSettings: AppSettings? = null
    }

    interface OnSettingsSaveListener {
        fun onSettingsSaveSuccess()
    }

    /**
     * Writes the four fields in turn under their keys. The optional listener is notified after the
     * writes, without any check of their outcome.
     */
    fun saveSettings(appSettings: AppSettings, onSettingsSaveListener: OnSettingsSaveListener?) {
        preferencesService?.putBoolean(SETTINGKEY_NOTIFICATIONS_ENABLED, appSettings.notificationsEnabled)
        preferencesService?.putBoolean(SETTINGKEY_SCREENON_ENABLED, appSettings.screenOnEnabled)
        preferencesService?.putBoolean(SETTINGKEY_NIGHTMODE_ENABLED, appSettings.nightModeEnabled)
        preferencesService?.putInt(SETTINGKEY_ECTS, appSettings.ectsRange)

        onSettingsSaveListener?.onSettingsSaveSuccess()
    }

    interface OnSettingsLoadListener {
        fun onSettingsLoadSuccess(appSettings: AppSettings)
        fun onError(message: String)
    }

    /**
     * The result reaches the listener on the calling thread before this method returns. With a
     * null preferencesService every read is null, so every default applies.
     */
    fun loadSettings(onSettingsLoadListener: OnSettingsLoadListener) {
        val settings = AppSettings()
        val notificationSetting: Boolean? = preferencesService?.readBoolean(SETTINGKEY_NOTIFICATIONS_ENABLED)
        val screenOnSetting: Boolean? = preferencesService?.readBoolean(SETTINGKEY_SCREENON_ENABLED)
        val nightModeSetting: Boolean? = preferencesService?.readBoolean(SETTINGKEY_NIGHTMODE_ENABLED)
        val ectsRangeSetting: Int? = preferencesService?.readInt(SETTINGKEY_ECTS)

        // A null read counts as unset. For example, on first run notifications become true and
        // that true is stored, so the next load reads it back instead of defaulting again.
        if (notificationSetting != null) {
            settings.notificationsEnabled = notificationSetting
        } else {
            settings.notificationsEnabled = true
            preferencesService?.putBoolean(SETTINGKEY_NOTIFICATIONS_ENABLED, true)
        }

        if (screenOnSetting != null) {
            settings.screenOnEnabled = screenOnSetting
        } else {
            settings.screenOnEnabled = true
            preferencesService?.putBoolean(SETTINGKEY_SCREENON_ENABLED, true)
        }

        if (nightModeSetting != null) {
            settings.nightModeEnabled = nightModeSetting
        } else {
            settings.nightModeEnabled = false
            preferencesService?.putBoolean(SETTINGKEY_NIGHTMODE_ENABLED, false)
        }

        // The service's NO_INT_VALUE sentinel means the key is not stored yet, as in getEctsRange.
        if (ectsRangeSetting != null && ectsRangeSetting != IPreferencesService.NO_INT_VALUE) {
            settings.ectsRange = ectsRangeSetting
        } else {
            settings.ectsRange = 1
            preferencesService?.putInt(SETTINGKEY_ECTS, Constant.ECTS_SETTING_MEDIUM)
        }

        appSettings = settings
        onSettingsLoadListener.onSettingsLoadSuccess(settings)
    }

    /**
     * A null read, including when preferencesService is null, falls back to true, the same default
     * loadSettings uses for this key.
     */
    fun getKeepScreenOn(): Boolean {
        val screenOnSetting = preferencesService?.readBoolean(SETTINGKEY_SCREENON_ENABLED)

        if (screenOnSetting != null) {
            return screenOnSetting
        }

        return true
    }

    fun setKeepScreenOn(value: Boolean) {
        preferencesService?.putBoolean(SETTINGKEY_SCREENON_ENABLED, value)
    }

    /**
     * Falls back to false on a null read, matching the default in loadSettings.
     */
    fun getNightModeOn(): Boolean {
        val nightModeSettings = preferencesService?.readBoolean(SETTINGKEY_NIGHTMODE_ENABLED)

        if (nightModeSettings != null) {
            return nightModeSettings
        }

        return false
    }

    /**
     * Both a null read and the NO_INT_VALUE sentinel resolve to Constant.ECTS_SETTING_MEDIUM.
     * Unlike loadSettings, this fallback is not written back to preferences.
     */
    fun getEctsRange(): Int {
        val ectsRange = preferencesService?.readInt(SETTINGKEY_ECTS)

        if (ectsRange == null || ectsRange == IPreferencesService.NO_INT_VALUE) {
            Timber.i("[AppSettingsInteractor::getEctsRange]: Range not found, using default value = " + Constant.ECTS_SETTING_MEDIUM)
            return Constant.ECTS_SETTING_MEDIUM
        }

        Timber.i("[AppSettingsInteractor::getEctsRange]: Range = " + ectsRange)
        return ectsRange
    }

    fun setEctsRange(value: Int) {
        preferencesService?.putInt(SETTINGKEY_ECTS, value)
    }
}
