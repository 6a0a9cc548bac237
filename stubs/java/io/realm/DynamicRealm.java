// Stand-in for Realm (not served in a JVM-runnable form): the schema view a migration works on.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    /**
     * Only the schema here; Realm's DynamicRealm also queries objects.
     */
    public RealmSchema getSchema() {
        return schema;
    }
}
