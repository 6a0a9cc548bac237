/*
 * Wraps one shared Realm instance that init opens with the app's schema version and
 * RealmDatabaseMigration; every other call works on that instance. Reads return live query
 * results, or an empty list when init has not run, and the callback variants hand the same results
 * to the callback at once. Each write runs in one transaction and does nothing before init. Travel
 * points move through statuses: updatePoints marks them SENDING, and resetPoints deletes SENT
 * points and returns any still SENDING to READY.
 */
package com.drareza.service

import android.content.Context

import com.drareza.Constant
import com.drareza.model.entity.PhoneContact
import com.drareza.model.entity.Travel
import com.drareza.model.entity.TravelPoint
import com.drareza.model.entity.TravelPointStatus

import io.realm.Realm
import io.realm.RealmConfiguration

import timber.log.Timber

/**
 * Share Database access.
 */
object RealmDatabaseService {
    /**
     * Null until init runs; every method checks it first, so calls made before init do nothing or
     * return empty lists.
     */
    private var realm: Realm? = null

    /**
     * Close database access.
     */
    fun close() {
        realm?.close()
    }

    /**
     * Init database access.
     * @param context to create access
     */
    fun init(context: Context) {
        // Realm.init must run before getInstance. On open, a file at an older schema version than
        // Constant.DATABASE_VERSION is upgraded by the migration. Realm instances are confined to
        // the thread that opens them, so the other methods must be called from the thread that
        // called init.
        Realm.init(context)
        realm = Realm.getInstance(
                    RealmConfiguration.Builder()
                            .schemaVersion(Constant.DATABASE_VERSION)
                            .migration(RealmDatabaseMigration())
                        .build()
                )
    }

    /**
     * Delete points in SENT status and reset points in SENDING status to READY.
     */
    fun resetPoints() {
        // These are two separate transactions: if the second one fails, the SENT deletions are
        // already committed.
        realm?.executeTransaction {
            it.where(TravelPoint::class.java).equalTo("status", TravelPointStatus.SENT.value).findAll().deleteAllFromRealm()
        }

        realm?.executeTransaction {
            for (point in it.where(TravelPoint::class.java).equalTo("status", TravelPointStatus.SENDING.value).findAll()) {
                point.status = TravelPointStatus.READY.value
            }
        }
    }

    /**
     * Save travel
     * @param travel to be saved in realm database
     */
    fun saveTravel(travel: Travel) {
        realm?.executeTransaction {
            // All of the travel's fields are stored, not only its id.
            var travelToPersist = it.copyToRealm(travel)
            Timber.i("[RealmDatabaseService::saveTravel]: Travel ID = ${travelToPersist.id}")
        }
    }

    /**
     * Get all travels from realm instance
     * @return updated list of travels
     */
    fun getTravels() = if (realm == null) {
            emptyList<Travel>()
        } else {
            realm!!.where(Travel::class.java).findAll()
        }

    /**
     * Get all points when are in defined status
     * @param status filter points by status
     * @return list of points
     */
    fun getAllPointsByStatus(status: TravelPointStatus) = if (realm == null) {
            emptyList<TravelPoint>()
        } else {
            realm!!.where(TravelPoint::class.java).equalTo("status", status.value).findAll()
        }

    /**
     * Calls back synchronously on the caller's thread with the same results that getTravels()
     * returns.
     */
    fun getTravels(callback: (travels: List<Travel>) -> Unit) {
        if (realm == null) {
            callback(emptyList())
        } else {
            callback(realm!!.where(Travel::class.java).findAll())
        }
    }

    /**
     * Unlike removeTravel(id), this leaves the travel's points in place. The callback runs inside
     * the transaction and reports true even when no travel matched. It never runs before init.
     */
    fun removeTravel(id: Int, callback: (removed: Boolean) -> Unit) {
        realm?.executeTransaction {
            it.where(Travel::class.java).equalTo("id", id).findAll().deleteAllFromRealm()
            callback(true)
        }
    }

    /**
     * Remove travel from Memory Database
     * @param id travel to be deleted
     */
    fun removeTravel(id: Int) {
        // Deletes the travel and every point with a matching travelId in one transaction, so both
        // are removed or neither is.
        realm?.executeTransaction {
            it.where(Travel::class.java).equalTo("id", id).findAll().deleteAllFromRealm()
            it.where(TravelPoint::class.java).equalTo("travelId", id).findAll().deleteAllFromRealm()
        }
    }

    /**
     * Save point to memory database
     * @param point to be saved
     */
    fun savePoint(point: TravelPoint) {
        realm?.executeTransaction {
            val maxId = it.where(TravelPoint::class.java).max("id")
            // The new id is one above the current maximum. With ids up to 5, the point gets 6; an
            // empty table gives 2.
            point.id = (maxId?.toInt() ?: 1) + 1
            // Creates the managed row under that primary key and copies the listed fields onto it;
            // fields not listed, such as status, are not taken from point.
            val pointToPersist = realm?.createObject(TravelPoint::class.java, point.id)
            pointToPersist?.apply {
                speed = point.speed
                forceX = point.forceX
                forceY = point.forceY
                forceZ = point.forceZ
                travelId = point.travelId
                latitude = point.latitude
                longitude = point.longitude
                time = point.time
            }
        }
    }

    fun getPoints(callback: (points: List<TravelPoint>) -> Unit) {
        if (realm == null) {
            callback(emptyList())
        } else {
            callback(realm!!.where(TravelPoint::class.java).findAll())
        }
    }

    fun getPointsByStatus(status: TravelPointStatus, callback: (points: List<TravelPoint>) -> Unit) {
        if (realm == null) {
            callback(emptyList())
        } else {
            callback(realm!!.where(TravelPoint::class.java).equalTo("status", status.value).findAll())
        }
    }

    fun getAllPointsByTravel(travelId: Int, callback: (points: List<TravelPoint>) -> Unit) {
        if (realm == null) {
            callback(emptyList<TravelPoint>())
        } else {
            callback(realm!!.where(TravelPoint::class.java).equalTo("travelId", travelId).findAll())
        }
    }

    fun getAllPointsByTravel(travelId: Int) = if (realm == null) {
            emptyList<TravelPoint>()
        } else {
            realm!!.where(TravelPoint::class.java).equalTo("travelId", travelId).findAll()
        }

    fun removePoint(id: Int, callback: (removed: Boolean) -> Unit) {
        realm?.executeTransaction {
            it.where(TravelPoint::class.java).equalTo("id", id).findAll().deleteAllFromRealm()
            callback(true)
        }
    }

    fun removePointByStatus(status: TravelPointStatus, callback: (removed: Boolean) -> Unit) {
        realm?.executeTransaction {
            it.where(TravelPoint::class.java).equalTo("status", status.value).findAll().deleteAllFromRealm()
            callback(true)
        }
    }

    /**
     * Fields on managed Realm objects can only be set inside a write transaction. The list must
     * hold objects from this instance, such as getAllPointsByStatus results, for the change to be
     * stored.
     */
    fun updatePointsStatus(points: List<TravelPoint>, status: TravelPointStatus) {
        realm?.executeTransaction {
            for (point in points) {
                point.status = status.value
            }
        }
    }

    /**
     * Claims the whole batch for sending in one transaction; points left in SENDING are returned
     * to READY by resetPoints.
     */
    fun updatePoints(points: List<TravelPoint>) {
        realm?.executeTransaction {
            for (point in points) {
                var persistedPoint = it.copyToRealm(point)
                persistedPoint.status = TravelPointStatus.SENDING.value
                it.insertOrUpdate(persistedPoint)
            }
        }
    }

    fun getContacts(): List<PhoneContact> {
        return if (realm == null) {
            emptyList()
        } else {
            realm!!.where(PhoneContact::class.java).findAll()
        }
    }

    /**
     * If copying or writing any contact throws, the transaction is cancelled and none of the
     * contacts are saved.
     */
    fun saveContacts(contacts: List<PhoneContact>) {
        realm?.executeTransaction {
            for (contact in contacts) {
                it.insertOrUpdate(it.copyToRealm(contact))
            }
        }
    }

    /**
     * Removes every stored PhoneContact in one transaction, after which getContacts returns an
     * empty list.
     */
    fun clearContacts() {
        realm?.executeTransaction {
            it.where(PhoneContact::class.java).findAll().deleteAllFromRealm()
        }
    }
}
