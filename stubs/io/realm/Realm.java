// Stand-in for Realm's io.realm.Realm: Realm's native library runs only on Android devices, so this
// small in-process store takes its place here. It is saved to the files dir after every transaction.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    static final Object LOCK = new Object();
    static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    static final Set<RealmResults<?>> LIVE = Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());
    private static File file;

    /** Points the store at the given context's files dir and loads whatever was saved there. */
    @SuppressWarnings("unchecked")
    public static void init(Context context) {
        synchronized (LOCK) {
            file = new File(context.getFilesDir(), "default.realm");
            STORE.clear();
            LIVE.clear();
            if (!file.exists()) return;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) in.readObject();
                for (Map.Entry<String, List<Map<String, Object>>> e : data.entrySet()) {
                    Class<?> cls = Class.forName(e.getKey());
                    List<RealmObject> objects = new ArrayList<>();
                    for (Map<String, Object> row : e.getValue()) {
                        RealmObject o = (RealmObject) cls.newInstance();
                        for (Field f : fields(cls)) f.set(o, row.get(f.getName()));
                        objects.add(o);
                    }
                    STORE.put(cls, objects);
                }
            } catch (Exception e) {
                throw new RuntimeException("cannot read " + file, e);
            }
        }
    }

    /**
     * Returns a new object on every call, unlike Realm, which hands out a reference-counted
     * instance per thread; all of these share the static store.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /**
     * Does nothing here, unlike Realm, where close releases the instance.
     */
    @Override
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> cls) {
        return RealmQuery.createQuery(this, cls);
    }

    /** Runs the transaction, saves the store, then re-runs listened results and posts their listeners. */
    public void executeTransaction(Transaction transaction) {
        // If the transaction throws, its changes stay in the store unsaved, unlike Realm, which
        // cancels the transaction.
        synchronized (LOCK) {
            transaction.execute(this);
            save();
            for (RealmResults<?> results : new ArrayList<>(LIVE)) results.changed();
        }
    }

    /** Stores a copy, replacing the stored object with the same primary key; returns the stored object. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // No transaction is needed here, and a class without a primary key is simply appended,
        // unlike Realm, which throws IllegalStateException outside a transaction and
        // IllegalArgumentException without a primary key.
        synchronized (LOCK) {
            List<RealmObject> objects = objects(object.getClass());
            String key = null;
            for (Field f : fields(object.getClass())) {
                if (f.isAnnotationPresent(PrimaryKey.class)) key = f.getName();
            }
            E stored = copy(object);
            for (int i = 0; i < objects.size(); i++) {
                RealmObject o = objects.get(i);
                if (o == object) return object;
                if (key != null && Objects.equals(value(o, key), value(object, key))) {
                    objects.set(i, stored);
                    return stored;
                }
            }
            objects.add(stored);
            return stored;
        }
    }

    /** Returns an unmanaged copy of the object. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        synchronized (LOCK) {
            return copy(object);
        }
    }

    static List<RealmObject> objects(Class<?> cls) {
        List<RealmObject> objects = STORE.get(cls);
        if (objects == null) STORE.put(cls, objects = new ArrayList<>());
        return objects;
    }

    static void delete(RealmObject object) {
        synchronized (LOCK) {
            objects(object.getClass()).removeIf(o -> o == object);
        }
    }

    static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Field f : cls.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) fields.add(f);
        }
        return fields;
    }

    static Object value(Object object, String field) {
        try {
            return object.getClass().getField(field).get(object);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object) {
        try {
            E copy = (E) object.getClass().newInstance();
            for (Field f : fields(object.getClass())) f.set(copy, f.get(object));
            return copy;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void save() {
        Map<String, List<Map<String, Object>>> data = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : STORE.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (RealmObject o : e.getValue()) {
                Map<String, Object> row = new HashMap<>();
                for (Field f : fields(e.getKey())) row.put(f.getName(), value(o, f.getName()));
                rows.add(row);
            }
            data.put(e.getKey().getName(), rows);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        } catch (Exception e) {
            throw new RuntimeException("cannot write " + file, e);
        }
    }
}
