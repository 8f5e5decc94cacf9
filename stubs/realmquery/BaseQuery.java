// Stand-in for the query-builder library the app was built with (named a.c.a.a.* in the first
// commit), which is not served: a typed query wraps a RealmQuery and hands out field builders.
package realmquery;

import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public abstract class BaseQuery<T extends RealmObject> {

    protected RealmQuery<T> query;

    public T findFirst() {
        return query.findFirst();
    }

    public RealmResults<T> findAll() {
        return query.findAll();
    }

    public long count() {
        return query.count();
    }

    public RealmResults<T> findAllSorted(String field, Sort sort) {
        return query.findAllSorted(field, sort);
    }
}
