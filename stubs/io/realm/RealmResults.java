// Stand-in for Realm's io.realm.RealmResults: the list a RealmQuery found. It keeps its query so
// that a transaction can re-run it and notify the change listeners.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private volatile List<E> items;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private final List<Looper> loopers = new ArrayList<>();

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        this.items = query.run();
    }

    /**
     * Always true, unlike Realm, where results turn invalid after their Realm closes.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    /** The listener is called on the looper of the thread that adds it. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (Realm.LOCK) {
            listeners.add(listener);
            loopers.add(Looper.myLooper());
            Realm.LIVE.add(this);
        }
    }

    public void removeAllChangeListeners() {
        synchronized (Realm.LOCK) {
            listeners.clear();
            loopers.clear();
            Realm.LIVE.remove(this);
        }
    }

    /** Called by Realm (holding its lock) after a transaction. */
    void changed() {
        // Only results with a listener are refreshed; Realm's also refresh on a looper thread
        // without one.
        items = query.run();
        for (int i = 0; i < listeners.size(); i++) {
            final RealmChangeListener<RealmResults<E>> listener = listeners.get(i);
            Looper looper = loopers.get(i);
            if (looper == null) {
                listener.onChange(this);
            } else {
                new Handler(looper).post(() -> listener.onChange(this));
            }
        }
    }
}
