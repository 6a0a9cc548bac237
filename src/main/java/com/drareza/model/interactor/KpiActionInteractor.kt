package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.entity.KpiAction
import com.drareza.model.entity.KpiActionType
import com.drareza.model.repository.IKpiRepository
import timber.log.Timber
import java.text.DateFormat

/**
 * Application's Core interactor with IKpiRepository object
 */
object KpiActionInteractor {

    /**
     * IKpiRepository repository
     */
    private var repository: IKpiRepository? = null

    /**
     * Set Api's interactor repository object
     * @param repository IKpiRepository
     */
    fun setKpiRepository(repository: IKpiRepository) {
        // A later call replaces the repository used by every following registration.
        this.repository = repository
    }

    /**
     * Register KPI action event with default timezone
     * @param type KpiActionType kpi to register
     * @param resource String place where this action happens. e.g.: App module name
     * @param token String access token of current logged user
     * @param listener OnRegisterKpiActionListener a listener object
     */
    fun registerEvent(type: KpiActionType, resource: String? = null, token: String? = null, listener: OnRegisterKpiActionListener? = null) {
        // The timezone is read at call time, so each event carries the device's current offset.
        registerEvent(KpiAction(type, timezone, resource), token, listener)
    }

    /**
     * Setup KPI event
     * @param kpi KpiAction kpi to set up
     * @param token String access token of current logged user
     * @param onRegisterKpiActionListener OnRegisterKpiActionListener kpi's listener object
     */
    fun registerEvent(kpi: KpiAction, token: String?, onRegisterKpiActionListener: OnRegisterKpiActionListener? = null) {
        // Only a KPI with a real type and a non-empty timezone reaches the repository; otherwise
        // only onInvalidKpi is called.
        if(isValidKpi(kpi))
            // When no repository has been set, nothing is sent and no listener method is called,
            // not even an error.
            repository?.registerEvent(kpi.type.value, kpi.resource, kpi.timezone, token, {
                Timber.i("[KpiActionInteractor::registerEvent]: Success")
                onRegisterKpiActionListener?.onKpiSuccess(it)
            }, {code, message ->
                Timber.e("[KpiActionInteractor::registerEvent]: Code error = $code; Message = $message")
                // An unreachable service is reported through onNotReachable instead of onKpiError,
                // so listeners can handle it on its own.
                if (code == Constant.ERROR_NOT_REACHABLE)
                    onRegisterKpiActionListener?.onNotReachable()
                else
                    onRegisterKpiActionListener?.onKpiError(message)
            })
        else onRegisterKpiActionListener?.onInvalidKpi()
    }

    /**
     * Check kpi object validity
     * @param kpi KpiAction kpi data to validate
     * @return Boolean true if it is a valid kpi
     */
    fun isValidKpi(kpi: KpiAction): Boolean = kpi.type != KpiActionType.KPI_ACTION_NONE && kpi.timezone != ""

    /**
     * Kpi action listener interface
     */
    interface OnRegisterKpiActionListener {

        /**
         * Called on kpi operation success
         * @param result Boolean
         */
        fun onKpiSuccess(result: Boolean)

        /**
         * Called on kpi operation error
         * @param message
         */
        fun onKpiError(message: String)

        /**
         * Called when the service is not reachable for operation
         */
        fun onNotReachable()

        /**
         * Called on try to operate with invalid kpi data
         */
        fun onInvalidKpi()
    }

    /**
     * Kpi object creator
     */
    class Builder {
        /**
         * Build kpi of type KPI_ACTION_LOGIN with current timezone
         * @return KpiAction
         */
        fun buildKpiLogin(): KpiAction = KpiAction(KpiActionType.KPI_ACTION_LOGIN, timezone)
    }

    /**
     * Current device timezone
     */
    val timezone: String
        get() {
            // The offset at this moment counts daylight saving, and is kept in minutes so that
            // half-hour zones keep their fraction: -3.5 hours gives -210.
            val minutes = DateFormat.getDateInstance().timeZone.getOffset(System.currentTimeMillis()) / 1000 / 60
            // %+03d always prints a sign and two digits, so 5:30 becomes "+0530" and -3:30 becomes
            // "-0330".
            return String.format("%+03d%02d", minutes / 60, Math.abs(minutes % 60))
        }
}
