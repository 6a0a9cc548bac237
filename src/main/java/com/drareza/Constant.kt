/*
 * Holds app-wide shared values in one singleton object: preference keys, broadcast action names,
 * activity request codes, error codes and numeric thresholds. All members except DATABASE_VERSION
 * are read-only vals, not const, so Kotlin reads them through the object's getters rather than
 * inlining them.
 */
package com.drareza

object Constant {

    val ECTS_SETTING_HIGH = 0
    val TAB_MYROUTES = 0
    val TEST_MODE = false

    val PREFERENCE_TOKEN = "token"
    val PREFERENCE_WALKTHROUGH = "walkthrough"
    val PREFERENCE_BATTERY = "battery"
    val PREFERENCE_ECTS = "ects"
    val PREFERENCE_PUSH_COUNTRY = "push_country"
    val PREFERENCE_PUSH_REGION = "push_region"
    val PREFERENCE_PUSH_GROUP = "push_group"
    /**
     * Filled in with String.format, so a value "x" becomes "group_x".
     */
    val PUSH_GROUP_FORMAT = "group_%s"
    val API_SUCCESS_STATE = 1

    val PREFERENCE_ONBOARDING = "onboarding"

    val MIN_PASSWORD_LENGTH = 7

    val BROADCAST_CONNECTIVIY = "BROADCAST_CONNECTIVITY"
    val BROADCAST_PROFILE_CHANGED = "BROADCAST_PROFILE_CHANGED"
    val BROADCAST_ROUTE_CHANGED = "BROADCAST_ROUTE_CHANGED"
    val BROADCAST_ROUTE_REMOVED = "BROADCAST_ROUTE_REMOVED"
    val BROADCAST_DEEP_LINK = "BROADCAST_DEEP_LINK"
    val BROADCAST_NOTIFICATION = "BROADCAST_NOTIFICATION"
    val BROADCAST_PLACE = "BROADCAST_PLACE"
    val BROADCAST_INSURANCE_FORM_CHANGED = "BROADCAST_INSURANCE_FORM_CHANGED"
    val BROADCAST_INSURANCE_FORM_NOT_CHANGED = "BROADCAST_INSURANCE_FORM_NOT_CHANGED"
    val BROADCAST_ACCIDENT = "BROADCAST_ACCIDENT"

    /**
     * These custom codes are negative, so they cannot collide with real HTTP statuses such as
     * ERROR_PAYMENT_REQUIRED's 402.
     */
    val ERROR_NOT_REACHABLE = -1000
    val ERROR_UNKNOWN = -1001
    val ERROR_PARSE = -1002
    val ERROR_PAYMENT_REQUIRED = 402

    /**
     * Each request code is distinct, so a result callback can tell its source apart, and all stay
     * well below 65536.
     */
    val REQUEST_PICK_PHOTO = 1000
    val REQUEST_PICK_CONTACT = 1100
    val REQUEST_TAKE_PHOTO = 1200
    val REQUEST_PERMISSION_CONTACTS = 1300
    val REQUEST_QR_SCANNER = 1400
    val REQUEST_PERMISSION_CAMERA = 1500
    val REQUEST_ROUTE_DETAILS = 1600
    val REQUEST_NOTIFICATIONS = 1700
    val REQUEST_PLACE = 1800
    val REQUEST_NOTIFICATION = 1900
    val REQUEST_EDIT_ROUTE = 2000
    val REQUEST_PERMISSION_CAMERA_QR = 2100
    val REQUEST_PAYMENT = 2200
    val REQUEST_ACCIDENT = 3000

    val BITMAP_MAX_SIZE = 800
    val BITMAP_MAX_QUALITY = 75

    val PARAMETER_URL = "url"
    val WAKELOCK_TAG = "drareza:wakelock"

    val TAB_PLANNED = 1
    val TAB_SHARED = 2
    val TAB_SEARCH = 3
    val TAB_GASBIKERTRAVEL = 4

    val LOCATION_SERVICE_MINIMUM_INTERVAL = 1L
    val LOCATION_SERVICE_MINIMUM_DISTANCE = 0.1F
    val LOCATIONSERVICE_UPDATE_SPEED = 15

    val ECTS_UPDATEMETERS = 15F
    /**
     * Replaces ECTS_UPDATEMETERS, dropping the step from 15F to 0.1F.
     */
    val ECTS_UPDATEMETERS_WHILE_POSSIBLE_ACCIDENT = 0.1F
    val SPEEDOMETER_SHOW_SPEED = 10F
    val ECTS_COUNTDOWN = 60
    val ECTS_SPEED_MIN = 15F
    val ECTS_SPEED_ACCIDENT = 5F
    val ECTS_POSSIBLE_ACCIDENT_INTERVAL = 5000
    val ECTS_AVG_INTERVAL = 5000

    val ECTS_BEATS_START = 1

    val ECTS_BEATS_INIT = 2

    val CHANNEL_NOTIFICATION_DEFAULT = "com.drareza"
    val CHANNEL_NOTIFICATION_ACCIDENT = "com.drareza.accident"
    val CHANNEL_NOTIFICATION_ACCIDENT_DETECTED = "com.drareza.accident_detected"
    val ACCIDENT_AUTO = "accident_auto"

    /**
     * Declared var, unlike the rest, so it can be reassigned at runtime.
     */
    var DATABASE_VERSION = 2L

    val TRAVEL_CHECKPOINTS = 500
    val WEBSOCKET_UPDATE_METERS_DEFAULT = 200.0
    val QR_SCANNER_SOS = "SOS"

    val BEACON_HOURS_ON_ACCIDENT = 8

    val OFFLINE_METADATA_NAME = "FIELD_REGION_NAME"
    val OFFLINE_METADATA_DATE = "FIELD_REGION_DATE"

    val PURCHASE_TYPE_SILVER = "silver"
    val PURCHASE_TYPE_GOLD = "gold"

    // ECTS
    val ECTS_SETTINGS_RANGES: List<Float> = listOf(0.55F, 0.8F, 1.0F)
    /**
     * Equals ECTS_SETTING_MEDIUM, so the default picks 0.8F.
     */
    val ECTS_SETTINGS_DEFAULT_INDEX = 1
    val ECTS_SETTING_MEDIUM = 1
    val ECTS_SETTING_LOW = 2
    val ECTS_SENSOR_TO_DISABLE_LOW = 40F

    /**
     * Stored as a spaced string, not bare digits.
     */
    val CASER_PHONE = "555 01 02 03"
}
