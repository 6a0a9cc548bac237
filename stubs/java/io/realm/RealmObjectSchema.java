// Stand-in for Realm (not served in a JVM-runnable form): the fields of one class of a schema.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmObjectSchema {
    private final Map<String, Class<?>> fields = new HashMap<>();

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists: " + fieldName);
        }
        fields.put(fieldName, fieldType);
        return this;
    }
}
