/*
 * Holds user app options with defaults: notifications and screen-on enabled, night mode off,
 * ectsRange medium.
 */
package com.drareza.model.entity

import com.drareza.Constant

data class AppSettings (
    var notificationsEnabled: Boolean = true,
    var screenOnEnabled: Boolean = true,
    var nightModeEnabled: Boolean = false,
    var ectsRange: Int = Constant.ECTS_SETTING_MEDIUM
)
