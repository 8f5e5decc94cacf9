// Stand-in for Realm's io.realm.Case: casing for RealmQuery.contains.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
