/*
 * Keeps the notification list and unread count in companion-object state shared by every instance,
 * and mirrors both into preferences: the list as a JSON array string, the count as an int.
 * loadNotifications replaces the in-memory list with what preferences hold. addNotification
 * appends to that freshly loaded copy and writes it back. saveNotifications serializes whatever
 * the shared list holds at that moment.
 */
package com.drareza.model.interactor

import com.drareza.model.entity.Notification
import com.drareza.service.IPreferencesService
import org.json.JSONArray
import org.json.JSONException
import timber.log.Timber

class NotificationInteractor(private val preferencesService: IPreferencesService?) {

    private var PREFERENCE_NOTIFICATIONS = "preference_notifications"
    private var PREFERENCE_NOTIFICATIONS_UNREAD = "preference_notifications_unread"

    /**
     * Process-wide state: creating a new NotificationInteractor does not reset it, and the stored
     * copy changes only when a method writes it.
     */
    companion object Cache {

        var notifications: ArrayList<Notification> = ArrayList()

        var unreadNotifications = 0

        var receivedNotification: Notification? = null
    }

    fun setReceiveNotification(notification:Notification?){
        receivedNotification = notification

    }
    fun addNotification(notification: Notification, unread:Boolean){
        Timber.i("[NotificationInteractor::addNotification]: $notification")
        // Reloading first discards any unsaved in-memory edit, so the append always goes onto the
        // stored list.
        loadNotifications().let {

            it.add(notification)
            saveNotifications()

            // The count is raised after saveNotifications has already written the old count, so
            // the new value has to be written again here.
            if(unread){
                unreadNotifications++
                preferencesService?.putInt(PREFERENCE_NOTIFICATIONS_UNREAD, unreadNotifications)
            }
        }
    }
    fun removeNotifications(){
        preferencesService?.putString(PREFERENCE_NOTIFICATIONS, "[]")
        // The unread count is left as it is; cleanBadge resets it.
        notifications =  ArrayList()
    }
    fun cleanBadge(){
        preferencesService?.putInt(PREFERENCE_NOTIFICATIONS_UNREAD, 0)
        unreadNotifications = 0
    }
    fun loadNotifications():ArrayList<Notification>{

        val notificationsString = preferencesService?.readString(PREFERENCE_NOTIFICATIONS)
        // A null string, from a null service or an absent value, gives an empty list rather than
        // keeping the previous one.
        notifications = if(notificationsString != null){
            parseNotificationsList(notificationsString)
        }else{
            ArrayList()
        }
        val unread = preferencesService?.readInt(PREFERENCE_NOTIFICATIONS_UNREAD)
        // When no count can be read, the in-memory count is kept as it was. A missing key reads as
        // NO_INT_VALUE, not null.
        if(unread != null && unread != IPreferencesService.NO_INT_VALUE){
            unreadNotifications = unread
        }
        return notifications
    }
    fun saveNotifications() {
        val notifications = Cache.notifications
        val jsonArray = JSONArray()

        for (item in notifications) {
            val itemJson =  Notification.toJson(item)
            jsonArray.put(itemJson)
            Timber.i("[NotificationInteractor::saveNotification: $itemJson")
        }
        Timber.i("[NotificationInteractor::saveNotifications]: $jsonArray")
        preferencesService?.putString(PREFERENCE_NOTIFICATIONS, jsonArray.toString())
        preferencesService?.putInt(PREFERENCE_NOTIFICATIONS_UNREAD, unreadNotifications)
    }
    /**
     * Entries that fromJson maps to null are skipped. A JSONException, from malformed text or a
     * non-object element, stops parsing and returns what was collected so far, e.g. a
     * three-element array whose third element is a number yields the first two.
     */
    private fun parseNotificationsList(notifications: String): ArrayList<Notification> {
        Timber.i("[NotificationInteractor::parseNotificationList]: $notifications")
        val list: ArrayList<Notification> = ArrayList()
        try {
            JSONArray(notifications).let { array ->
                val size: Int = array.length()
                for (i in 0 until size) {
                    Notification.fromJson(array.getJSONObject(i))?.let { notification ->

                        list.add(notification)
                        }
                }
            }
        } catch (e: JSONException) {
            Timber.e("[PushInteractor::parseNotificationsList]: json exception: ${e.message}")
        }
        return list
    }

    /**
     * Works on the in-memory list without reloading, so the index must refer to the list as last
     * loaded; an out-of-range index throws before anything is saved, and the unread count stays
     * unchanged.
     */
    fun removeNotification(index:Int){
        notifications.removeAt(index)
        saveNotifications()
    }




}
