// Stand-in for Realm (Realm 6 is not served; Realm 10 needs its bytecode transformer and native
// libraries): an in-memory object store per database file, shared by the instances opened on it.
// The stored objects are the managed objects: queries hand them out, and changes made to them in a
// transaction are the stored data. The store starts empty at the configured schema version, so the
// migration has nothing older to upgrade.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Map<Class<?>, List<RealmObject>>> stores = new HashMap<>();
    private static Context applicationContext;

    private final Map<Class<?>, List<RealmObject>> store;
    private boolean inTransaction;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(Map<Class<?>, List<RealmObject>> store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before Realm.getInstance");
        }
        String path = new File(applicationContext.getFilesDir(), configuration.name).getAbsolutePath();
        return new Realm(stores.computeIfAbsent(path, p -> new HashMap<>()));
    }

    public void close() {
        // Only this instance is marked closed, and others on the same file keep working, while
        // Realm counts the instances of a thread and closes the shared one with the last.
        closed = true;
    }

    /**
     * On an exception the objects added or deleted in the transaction are put back as they were and
     * the exception is rethrown; field changes are not undone.
     */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        Map<Class<?>, List<RealmObject>> before = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : store.entrySet()) {
            before.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        inTransaction = true;
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // Realm cancels the transaction instead, which also discards changes made to fields of
            // managed objects.
            store.clear();
            store.putAll(before);
            throw e;
        } finally {
            inTransaction = false;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field primaryKey = primaryKey(clazz);
        if (primaryKey == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
        }
        checkPrimaryKeyFree(clazz, primaryKey, primaryKeyValue);
        E object = newInstance(clazz);
        set(primaryKey, object, primaryKeyValue);
        objects(clazz).add(object);
        return object;
    }

    /**
     * An object already stored here is returned as it is; any other is copied in, and the copy is
     * returned.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (isStored(object)) {
            return object;
        }
        Class<E> clazz = (Class<E>) object.getClass();
        Field primaryKey = primaryKey(clazz);
        if (primaryKey != null) {
            checkPrimaryKeyFree(clazz, primaryKey, get(primaryKey, object));
        }
        E copy = copyFields(object, newInstance(clazz));
        objects(clazz).add(copy);
        return copy;
    }

    /**
     * A stored object with the same primary key takes the fields of the given one; otherwise a copy
     * is stored.
     */
    public void insertOrUpdate(RealmObject object) {
        checkInTransaction();
        if (isStored(object)) {
            return;
        }
        Class<? extends RealmObject> clazz = object.getClass();
        Field primaryKey = primaryKey(clazz);
        RealmObject existing = primaryKey == null ? null : find(clazz, primaryKey, get(primaryKey, object));
        if (existing != null) {
            copyFields(object, existing);
        } else {
            objects(clazz).add(copyFields(object, newInstance(clazz)));
        }
    }

    List<RealmObject> objects(Class<?> clazz) {
        return store.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    void remove(RealmObject object) {
        List<RealmObject> objects = objects(object.getClass());
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                objects.remove(i);
                return;
            }
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        }
    }

    private void checkOpen() {
        // No thread check is made here, while Realm throws IllegalStateException when an instance
        // is used from a thread other than the one that opened it.
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private boolean isStored(RealmObject object) {
        for (RealmObject stored : objects(object.getClass())) {
            if (stored == object) {
                return true;
            }
        }
        return false;
    }

    private RealmObject find(Class<?> clazz, Field primaryKey, Object value) {
        for (RealmObject stored : objects(clazz)) {
            if (value != null && value.equals(get(primaryKey, stored))) {
                return stored;
            }
        }
        return null;
    }

    private void checkPrimaryKeyFree(Class<?> clazz, Field primaryKey, Object value) {
        if (find(clazz, primaryKey, value) != null) {
            // Realm throws RealmPrimaryKeyConstraintException for a key already in use, while this
            // stub throws IllegalArgumentException.
            throw new IllegalArgumentException("Primary key value already exists: " + value);
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Declared further up.
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + name + " in " + clazz.getSimpleName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Copies field values one level deep, so a field holding another RealmObject or a list keeps
     * the same reference and that object is not stored, while Realm also copies linked objects in.
     */
    private static <E> E copyFields(Object from, E to) {
        for (Class<?> c = from.getClass(); c != RealmObject.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    set(field, to, get(field, from));
                }
            }
        }
        return to;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getSimpleName(), e);
        }
    }
}
