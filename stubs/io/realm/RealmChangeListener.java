// Stand-in for Realm's io.realm.RealmChangeListener: called after a transaction changed the store.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
