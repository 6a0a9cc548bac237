/*
 * Wraps one Mixpanel client held in a process-wide object. init creates the client from a
 * string-resource token, and every other method forwards to it through safe calls, so anything
 * called before init is silently dropped. Events are named by AnalyticsEventType.value and profile
 * keys by AnalyticEventProperty.value; string maps are copied into a JSONObject before sending.
 * Timing a travel session depends on call order: trackBeginRouteSession starts the timer and
 * trackFinishRouteSession sends the event that closes it, and the two share startRouteTracked.
 */
package com.drareza.service

import android.content.Context
import com.drareza.R
import com.drareza.model.entity.User
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject
import timber.log.Timber

object MixPanelAnalyticsService {

    /**
     * Stops the travel-session timer from being restarted. trackBeginRouteSession sets it, and
     * only trackFinishRouteSession clears it.
     */
    var startRouteTracked = false
    /**
     * Stays null until init runs, so every use goes through a safe call.
     */
    var mixpanel: MixpanelAPI? = null

    /**
     * The string value, not the constant's name, is what track and time receive as the event name.
     */
    enum class AnalyticsEventType(val value: String) {
        USER_LOGIN("User login"),
        USER_REGISTER("User register"),

        //Deep links
        DEEPLINK_TRAVEL("Deep links"),
        DEEPLINK_DRAREZA("Deep link drareza"),
        DEEPLINK_PUBLIC("Deep link public travel"),
        DEEPLINK_GROUP("Deep link group"),

        // Views
        VIEW_SETTINGS("Vista Mi Configuración"),
        VIEW_ESCAPE("Vista Plan de escape"),
        VIEW_NEW_ROUTE("Vista Nueva Ruta"),
        VIEW_ASSURANCE_COMPARATOR("Vista Comparador de seguros"),
        VIEW_FAQS("Vista FAQs"),
        VIEW_CHEST("Vista Mi Cofre"),
        VIEW_ROUTE_DETAILS("Vista detalle de ruta"),
        VIEW_EDIT_ROUTE("Vista Editar ruta"),
        VIEW_COMMUNITY_ROUTES("Vista Rutas comunidad"),
        VIEW_GROUP_LIST("Vista listado de grupos"),
        VIEW_NEW_GROUP("Vista Nuevo grupo"),
        VIEW_GROUP_DETAILS("Vista Detalles de grupo"),
        VIEW_BEACON("Vista de Beacon"),

        //Tabs
        TAB_MYGASBIKER("Tab Mi Gas Biker"),
        TAB_ROUTES("Tab Rutas"),
        TAB_MAP("Tab Mapa Principal"),

        // Actions
        ACTION_SAVE_SETTINGS("Guardar configuración"),
        ACTION_LOGOUT("Cerrar sesión"),
        ACTION_UPDATE_CHEST("Actualizar cofre"),
        ACTION_SHARE_ROUTE("Compartir ruta"),
        ACTION_REMOVE_ROUTE("Eliminar ruta"),
        ACTION_SAVE_ROUTE("Guardar ruta"),
        ACTION_IMPORT_MAP("Importar al mapa"),
        ACTION_START_NAVIGATION("Iniciar navegación"),
        ACTION_CLEAR_TRACK("Borrar track"),
        ACTION_TYPE_ROUTE_CODE("Introducir código de ruta"),
        ACTION_QR_ROUTE_CODE("Introducir código qr"),

        // PUSH
        VIEW_NOTIFICATIONS("Vista notificaciones"),
        VIEW_NOTIFICATION_GROUP("Vista Detalle de notificación de grupo"),
        VIEW_NOTIFICATION_GLOBAL("Vista Detalle de notificación global"),

        // ECTS
        VIEW_ECTS("Vista ECTS"),
        ACTION_CENTER_USER("Centrar usuario"),
        ACTION_START_ROUTE("Iniciar ruta"),
        ACTION_CONTINUE_ROUTE("Continuar ruta"),
        ACTION_FINISH_ROUTE("Finalizar ruta"),
        ACTION_PAUSE_ROUTE("Pausar ruta"),

        DIALOG_NOT_FINISHED_ROUTE("Diálogo de ruta sin finalizar"),
        ACTION_DIALOG_CONTINUE_ROUTE("Diálogo continuar ruta"),
        ACTION_DIALOG_FINISH_ROUTE("Diálogo finalizar ruta"),

        ACTION_MAP_POINT("Punto en el mapa pulsado"),

        //Groups
        ACTION_ENABLE_GROUP("Activar grupo"),
        ACTION_DISABLE_GROUP("Desactivar grupo"),
        ACTION_SHARE_GROUP("Compartir grupo"),
        ACTION_NEW_GROUP_TAPPED("Pulsar nuevo grupo"),
        ACTION_GROUP_RENAME("Editar nombre del grupo"),
        ACTION_GROUP_CHANGE_PHOTO("Editar foto del grupo"),
        ACTION_GROUP_EXIT("Salir de grupo"),
        ACTION_GROUP_MAKE_ADMIN("Nombrar admin del grupo"),
        ACTION_GROUP_REMOVE_ADMIN("Quitar admin del grupo"),
        ACTION_GROUP_KICK_MEMBER("Sacar usuario del grupo"),
        ACTION_GROUP_ADD_MEMBER("Añadir miembros al grupo"),

        //Beacon
        ACTION_BEACON_COPY("Copiar enlace del Beacon al portapapeles"),
        ACTION_BEACON_SHARE("Compartir enlace del Beacon"),
        ACTION_BEACON_ENABLE("Activar el beacon"),
        ACTION_BEACON_DISABLE("Desactivar el beacon"),

        ACTION_SESSION("Sesion de usuario"),

        ACTION_TRAVEL_SESSION("Sesion de viaje"),

        // Insurance
        VIEW_INSURANCE("Vista Insurance"),
        VIEW_INSURANCE_FORM("Vista formulario Insurance"),
        VIEW_SHOP("Vista shop"),
        ACTION_INSURANCE_SUCCESS("Insurance comprado"),

        ACTION_TRAVEL("Ruta realizada viajando"),
        ACTION_ROUTE_EDITED("Ruta editada con generador in-app"),
        ACTION_ROUTE_CREATED("Ruta creada con generador in-app"),
        ACTION_ROUTE_SHARED("Ruta compartida con la comunidad"),

        // Offline maps
        VIEW_OFFLINEMAPDOWNLOADER("Vista descarga mapas"),

        // Route generator
        VIEW_ROUTEGENERATOR("Vista generador de rutas"),

        //Qrs
        VIEW_QRS("Vista qrs"),

        // Purchase
        ACTION_PURCHASE("Compra realizada")
    }

    /**
     * Keys that start with an escaped dollar sign are literal strings like "$email", which
     * Mixpanel reads as its reserved profile fields; "phone" is an ordinary custom key.
     */
    enum class AnalyticEventProperty(val value: String) {
        PUSH_ID("push_id"),
        PUSH_REGION("push_region"),
        PUSH_COUNTRY("push_country"),
        USER_EMAIL("\$email"),
        USER_NAME("\$name"),
        USER_PLATFORM("\$platform"),
        USER_PHONE("phone")
    }

    fun init(context: Context) {
        // Calling init again replaces the reference with whatever getInstance returns for this
        // context and token.
        mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.key_mixpanel))
    }

    fun flush() {
        mixpanel?.flush()
    }

    /**
     * Ties both events and the people profile to the user id as a string. It then writes email,
     * name, phone and a fixed platform of "android" to the profile and flushes at once, so the
     * profile update is sent without waiting for the next batch.
     */
    fun identifiy(user: User) {
        mixpanel?.identify(user.id.toString())
        mixpanel?.people?.identify(user.id.toString())

        val props = JSONObject()
        props.put(AnalyticEventProperty.USER_EMAIL.value, user.email)
        props.put(AnalyticEventProperty.USER_NAME.value, user.name)
        props.put(AnalyticEventProperty.USER_PHONE.value, user.phoneNumber.toString())
        props.put(AnalyticEventProperty.USER_PLATFORM.value, "android")
        mixpanel?.people?.set(props)
        mixpanel?.flush()
    }

    /**
     * Turns each enum key into its string value and hands the result to the String overload below.
     */
    fun setUserProperties(parameters: Map<AnalyticEventProperty, String>) {
        var properties = HashMap<String, String>()
        for ((key, value) in parameters.entries) {
            properties[key.value] = value
        }
        setUserProperties(properties)
    }

    /**
     * Each entry becomes one profile property. An empty map still sends a set call with an empty
     * JSONObject.
     */
    fun setUserProperties(parameters: HashMap<String, String>) {
        val props = JSONObject()
        for ((key, value) in parameters.entries) {
            props.put(key, value)
        }
        mixpanel?.people?.set(props)
    }

    /**
     * Null properties send the event with a null payload, while an empty map sends an empty
     * JSONObject.
     */
    fun track(type: String, properties: HashMap<String, String>? = null) {
        Timber.i("[MixPanelAnalyticsService::track]: MixPanel = $mixpanel; Type = $type")
        var props: JSONObject? = null
        if (properties != null) {
            props = JSONObject()
            for ((key, value) in properties.entries) {
                props.put(key, value)
            }
        }
        mixpanel?.track(type, props)
    }

    /**
     * Starts Mixpanel's timer for this name. The elapsed time is attached when track is later
     * called with the same name.
     */
    fun time(type: String) {
        Timber.i("[MixPanelAnalyticsService::time]: MixPanel = $mixpanel; Type = $type")
        mixpanel?.timeEvent(type)
    }

    // Custom methods
    fun trackBeginRouteSession() {
        // Only the first call after a finish starts the timer, so repeated begin calls keep the
        // original start time.
        if (!startRouteTracked) {
            startRouteTracked = true
            time(AnalyticsEventType.ACTION_TRAVEL_SESSION.value)
        }
    }

    fun trackFinishRouteSession() {
        // Clearing the flag lets the next begin restart the timer. Calling finish without a prior
        // begin still sends the event.
        startRouteTracked = false
        track(AnalyticsEventType.ACTION_TRAVEL_SESSION.value)
    }

    fun trackInsuranceSuccess(amount: Int) {
        // The amount is sent as its decimal string, so 25 becomes "25", because track only accepts
        // string values.
        track(AnalyticsEventType.ACTION_INSURANCE_SUCCESS.value, hashMapOf("amount" to amount.toString()))
    }
}
