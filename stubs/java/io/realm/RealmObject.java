// Stand-in for Realm (not served in a JVM-runnable form): base class of the stored classes.
package io.realm;

/**
 * Empty here, unlike Realm's, which also has deleteFromRealm and isValid.
 */
public abstract class RealmObject {
}
