// Stand-in for Realm (not served in a JVM-runnable form): a query over the stored objects of one
// class; conditions are combined with AND.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> equalTo = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Only Integer here; Realm overloads equalTo for each field type.
     */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        // Checked here so a wrong name fails at the query, as in Realm.
        Realm.field(clazz, fieldName);
        equalTo.put(fieldName, value);
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : realm.objects(clazz)) {
            if (matches(object)) {
                found.add(clazz.cast(object));
            }
        }
        return new RealmResults<>(realm, found);
    }

    /**
     * Null when nothing matches.
     */
    public Number max(String fieldName) {
        Number max = null;
        for (E object : findAll()) {
            Number value = (Number) Realm.get(Realm.field(clazz, fieldName), object);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }

    private boolean matches(RealmObject object) {
        for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
            if (!Objects.equals(Realm.get(Realm.field(clazz, condition.getKey()), object), condition.getValue())) {
                return false;
            }
        }
        return true;
    }
}
