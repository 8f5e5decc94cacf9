// Stand-in for Realm's io.realm.RealmQuery: filters the stored objects of one class of the
// in-process store by their public fields.
package io.realm;

import java.util.*;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> cls;
    private final List<Predicate<Object>> filters = new ArrayList<>();
    private String sortField;
    private Sort sort;

    private RealmQuery(Class<E> cls) {
        this.cls = cls;
    }

    /**
     * The realm argument is ignored; every query reads the shared static store.
     */
    public static <E extends RealmObject> RealmQuery<E> createQuery(Realm realm, Class<E> cls) {
        return new RealmQuery<>(cls);
    }

    private RealmQuery<E> add(final String field, final Predicate<Object> test) {
        filters.add(o -> test.test(Realm.value(o, field)));
        return this;
    }

    public RealmQuery<E> equalTo(String field, final String value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, final Integer value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> isNull(String field) {
        return add(field, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, v -> v != null);
    }

    public RealmQuery<E> contains(String field, final String value, final Case casing) {
        return add(field, v -> v != null && (casing == Case.INSENSITIVE
                ? v.toString().toLowerCase().contains(value.toLowerCase())
                : v.toString().contains(value)));
    }

    public long count() {
        return run().size();
    }

    public E findFirst() {
        List<E> matches = run();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public RealmResults<E> findAllSorted(String field, Sort sort) {
        this.sortField = field;
        this.sort = sort;
        return findAll();
    }

    /** The stored objects that pass every filter, sorted if asked. */
    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> matches = new ArrayList<>();
        synchronized (Realm.LOCK) {
            next:
            for (RealmObject o : Realm.objects(cls)) {
                for (Predicate<Object> filter : filters) {
                    if (!filter.test(o)) continue next;
                }
                matches.add((E) o);
            }
        }
        if (sortField != null) {
            // A null in the sort field throws NullPointerException here, where Realm sorts nulls
            // instead of failing.
            Comparator<E> order = (a, b) -> ((Comparable<Object>) Realm.value(a, sortField)).compareTo(Realm.value(b, sortField));
            Collections.sort(matches, sort == Sort.DESCENDING ? Collections.reverseOrder(order) : order);
        }
        return matches;
    }
}
