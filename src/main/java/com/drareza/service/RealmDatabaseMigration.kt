/*
 * Upgrades a stored Realm schema one step at a time to the version the configuration asks for.
 * Step 0 adds a time field to Travel. Step 1 makes sure a PhoneContact class exists and gives it
 * its contact fields.
 */
package com.drareza.service

import io.realm.DynamicRealm
import io.realm.RealmMigration

class RealmDatabaseMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // Each branch upgrades exactly one version step; the steps run in turn from oldVersion, so
        // a database several versions behind is brought fully up to date.
        for (version in oldVersion until newVersion) when (version) {
            // Travel must already exist at version 0; if it is missing, the !! throws and the
            // migration fails.
            0L -> realm.schema["Travel"]!!.apply {
                addField("time", Long::class.java)
            }
            1L -> {
                with(realm.schema) {
                    var realmObjectSchema = get("PhoneContact")
                    // Reuses an existing PhoneContact class and creates one only when it is
                    // absent, so step 1 works whether or not the class is already in the file.
                    if (realmObjectSchema == null) {
                        realmObjectSchema = create("PhoneContact")
                    }
                    realmObjectSchema.addField("id", Int::class.java)
                    realmObjectSchema.addField("name", String::class.java)
                    realmObjectSchema.addField("prefix", String::class.java)
                    realmObjectSchema.addField("phone", String::class.java)
                    realmObjectSchema.addField("photo", String::class.java)
                    realmObjectSchema.addField("motorbike", String::class.java)
                    realmObjectSchema.addField("hasDrareza", Boolean::class.java)
                    realmObjectSchema.addField("isSelected", Boolean::class.java)
                    realmObjectSchema.addField("formattedPhone", String::class.java)
                    realmObjectSchema.addField("inGroup", Boolean::class.java)
                }
            }
        }
    }
}
