// Stand-in for Realm's io.realm.Sort: order for RealmQuery.findAllSorted.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
