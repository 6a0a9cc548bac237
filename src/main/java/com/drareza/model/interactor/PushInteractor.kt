/*
 * Manages which push-notification topics the device is subscribed to, and hands the push service's
 * instance id to callers or to the notification repository. Global, country and region topics are
 * recorded in the shared channels list, so unsubscribeChannels can later drop all of them at once.
 * Group topics are tracked separately: the last subscribed group id is kept in preferences, so
 * changing group first unsubscribes from the stored one. Every subscribe and unsubscribe call
 * passes a null listener, so results from the push service are not observed.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.entity.Group
import com.drareza.model.entity.Notification
import com.drareza.model.repository.INotificationRepository
import com.drareza.service.INotificationPushService
import com.drareza.service.IPreferencesService

import timber.log.Timber

class PushInteractor(private val notificationPushService: INotificationPushService,
                     private val notificationRepository: INotificationRepository,
                     private val preferencesService: IPreferencesService ) {

    private val TOPIC_GLOBAL = "users_global"

    /**
     * Companion state is shared by every PushInteractor instance, so topics recorded by one
     * instance are unsubscribed by another's unsubscribeChannels.
     */
    companion object Cache {
        var channels = ArrayList<String>()
        var notifications = ArrayList<Notification>()
    }

    /**
     * Adapts the push service's id callback to this class's OnGetIdListener, forwarding success
     * and error unchanged.
     */
    fun getId(listener: OnGetIdListener) {
        notificationPushService.getId(object: INotificationPushService.GetIdListener {
            override fun onGetIdError() {
                listener.onGetIdError()
            }

            override fun onGetIdSuccess(id: String) {
                listener.onGetIdSuccess(id)
            }
        })
    }

    /**
     * Fetches the push id and sends it to the repository; both failure paths and the success
     * result are only logged.
     */
    fun subscribeToId() {
        notificationPushService.getId(object: INotificationPushService.GetIdListener {
            override fun onGetIdError() {
                Timber.e("[PushInteractor::subscribeToId]: Error retrieving notification push service id")
            }

            override fun onGetIdSuccess(id: String) {
                notificationRepository.updateInstanceId(id, { whichId ->
                    Timber.e("[PushInteractor::subscribeToId]: Success: $whichId")
                },
                { code, msg ->
                    Timber.e("[PushInteractor::subscribeToId]: Error ($code): $msg")
                })
            }
        })
    }

    fun subscribeToGlobal() {
        notificationPushService.subscribeTopic(TOPIC_GLOBAL, null)
        onSubscribeTopic(TOPIC_GLOBAL)
    }

    /**
     * Builds topics from the raw values, for example country "es" gives "push_country_es", then
     * records each in channels after subscribing.
     */
    fun subscribeToRegionAndCountry(region: String, country: String) {
        val countryTopic = "push_country_$country"
        val regionTopic = "push_region_$region"

        // Subscribing the user to country & region
        notificationPushService.subscribeTopic(countryTopic, null)
        onSubscribeTopic(countryTopic)
        notificationPushService.subscribeTopic(regionTopic, null)
        onSubscribeTopic(regionTopic)

        Timber.i("[PushInteractor::subscribeToRegionAndCountry]: Country Topic = $countryTopic; Region Topic = $regionTopic")
    }

    /**
     * Only the push service is told; the topics remain in channels until unsubscribeChannels
     * clears the list.
     */
    fun unsubscribeFromRegionAndCountry(region: String, country: String) {
        val countryTopic = "push_country_$country"
        val regionTopic = "push_region_$region"

        // Unsubscribing the user from country & region
        notificationPushService.unsubscribeTopic(countryTopic, null)
        notificationPushService.unsubscribeTopic(regionTopic, null)

        Timber.i("[PushInteractor::unbsubscribeFromRegionAndCountry]: Country Topic = $countryTopic; Region Topic = $regionTopic")
    }

    fun unsubscribeFromGlobal() {
        notificationPushService.unsubscribeTopic(TOPIC_GLOBAL, null)
    }

    /**
     * Unsubscribes every recorded topic, then empties the list so a repeated call does nothing.
     */
    fun unsubscribeChannels() {
        for (topic in channels) {
            notificationPushService.unsubscribeTopic(topic, null)
        }
        channels.clear()
    }

    /**
     * Adds the topic only if absent, so subscribing to the same topic twice records it once.
     */
    private fun onSubscribeTopic(item: String) {
        val existing = channels.find { it == item }
        if (existing == null) {
            channels.add(item)
        }
    }

    /**
     * Replaces the stored group subscription: with "7" stored and a group of id 9, it leaves the
     * "7" topic, writes "", then stores "9" and subscribes to its topic. A null group leaves the
     * preference empty after any unsubscribe.
     */
    fun checkCurrentGroupSubscription(currentGroup: Group?) {
        // Get previous group in preferences and unsubscribe
        val previousGroupId = preferencesService.readString(Constant.PREFERENCE_PUSH_GROUP)
        // An empty stored value means no group is currently subscribed.
        if (previousGroupId != null && previousGroupId.isNotEmpty()) {
            unsubscribeFromGroup(previousGroupId)
        }

        currentGroup?.let {
            // Set this new group_id to preferences in order to compare it when user change his group
            preferencesService.putString(Constant.PREFERENCE_PUSH_GROUP, it.id.toString())
            val topic = String.format(Constant.PUSH_GROUP_FORMAT, it.id.toString())
            notificationPushService.subscribeTopic(topic, null)
        }
    }

    /**
     * Clears the stored group id before unsubscribing, so a later checkCurrentGroupSubscription
     * will not unsubscribe from it again.
     */
    fun unsubscribeFromGroup(groupId: String) {
        Timber.i("[PushInteractor::unsubscribeFromGroup]: Group ID = $groupId")
        preferencesService.putString(Constant.PREFERENCE_PUSH_GROUP, "")
        val topic = String.format(Constant.PUSH_GROUP_FORMAT, groupId)
        notificationPushService.unsubscribeTopic(topic, null)
    }

    interface OnGetIdListener {
        fun onGetIdSuccess(id: String)
        fun onGetIdError()
    }

}
