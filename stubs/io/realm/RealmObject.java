// Stand-in for Realm's io.realm.RealmObject: base class of the objects kept in the in-process store.
package io.realm;

public abstract class RealmObject {

    /** Removes this stored object (by identity) from the store. */
    public void deleteFromRealm() {
        // No transaction is needed here, unlike Realm, which throws outside one.
        Realm.delete(this);
    }
}
