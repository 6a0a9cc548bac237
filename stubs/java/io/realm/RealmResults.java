// Stand-in for Realm (not served in a JVM-runnable form): the objects a query found. Unlike Realm's
// live results this is a snapshot taken when the query ran; the objects in it are the stored ones.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * add and remove work here, unlike Realm.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm, List<E> objects) {
        super(objects);
        this.realm = realm;
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        boolean deleted = !isEmpty();
        for (E object : this) {
            realm.remove(object);
        }
        clear();
        return deleted;
    }
}
