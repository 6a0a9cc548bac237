// Stand-in for Realm (not served in a JVM-runnable form): upgrades a stored schema between versions.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
