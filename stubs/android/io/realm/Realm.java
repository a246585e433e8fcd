// Stand-in for Realm (io.realm.Realm), in memory, for running the app off-device. Objects are kept
// per RealmConfiguration name and shared by every Realm opened on that name in the process. Writes
// copy objects (and the objects and lists they hold) into the store, matching @PrimaryKey values
// where a class has one; each commit calls the change listeners of the realms, results and objects
// on the store, on the looper each listener was added on.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    /** Nothing to set up: the store lives in memory. */
    public static void init(Context context) {
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            return new Realm(STORES.computeIfAbsent(configuration.name, name -> new Store()));
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, () -> store.rows(clazz));
    }

    /** Writes made before a failure stay; the failure ends the transaction and is rethrown. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            store.writers.remove(Thread.currentThread());
            throw e;
        }
        commitTransaction();
    }

    public void beginTransaction() {
        if (!store.writers.add(Thread.currentThread())) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
    }

    public void commitTransaction() {
        checkWrite();
        store.writers.remove(Thread.currentThread());
        store.commit();
    }

    void checkWrite() {
        if (!store.writers.contains(Thread.currentThread())) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        }
    }

    public void insert(RealmModel object) {
        copyToRealm(object);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) {
            copyToRealm(object);
        }
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return copy(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyToRealm(object));
        }
        return copies;
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return copy(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkWrite();
        E object = newInstance(clazz);
        ((RealmObject) object).realm = this;
        store.add(object);
        return object;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkWrite();
        store.clear(clazz);
    }

    public void deleteAll() {
        checkWrite();
        store.clear(null);
    }

    public boolean isEmpty() {
        return store.isEmpty();
    }

    /** Nothing to release: the objects stay in the process's store for the next Realm. */
    public void close() {
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.listen(this, () -> listener.onChange(this));
    }

    public void removeAllChangeListeners() {
        store.unlisten(this);
    }

    // An object already in this store is its own copy. With update, an object whose primary key is
    // stored already is written over the stored one; without, that is an error.
    @SuppressWarnings("unchecked")
    private <E> E copy(E object, boolean update, Map<Object, Object> copies) {
        checkWrite();
        if (copies.containsKey(object)) {
            return (E) copies.get(object);
        }
        if (store.holds(object)) {
            return object;
        }
        Class<?> type = object.getClass();
        Field key = primaryKey(type);
        RealmObject target = key == null ? null : store.find(type, key, read(object, key));
        if (target != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + read(object, key));
        }
        boolean added = target == null;
        if (added) {
            target = (RealmObject) newInstance(type);
        }
        copies.put(object, target);
        for (Field field : fields(type)) {
            Object value = copyValue(read(object, field), update, copies);
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (added) {
            target.realm = this;
            store.add(target);
        }
        store.touch();
        return (E) target;
    }

    private Object copyValue(Object value, boolean update, Map<Object, Object> copies) {
        if (value instanceof RealmObject) {
            return copy(value, update, copies);
        }
        if (!(value instanceof RealmList)) {
            return value;
        }
        RealmList<Object> list = new RealmList<>();
        list.realm = this;
        for (Object item : (RealmList<?>) value) {
            list.add(copyValue(item, update, copies));
        }
        return list;
    }

    private static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a constructor without arguments", e);
        }
    }

    /** The stored fields of a model: its own and its superclasses', less static, transient and @Ignore. */
    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = t; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                            && !field.isAnnotationPresent(Ignore.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return read(object, field);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    private static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A change listener, called on the looper it was added on (at once when that is this thread). */
    static final class Listener {
        final Object owner;
        final Runnable call;
        final Looper looper = Looper.myLooper();

        Listener(Object owner, Runnable call) {
            this.owner = owner;
            this.call = call;
        }

        void deliver(Store store) {
            if (looper == null || looper == Looper.myLooper()) {
                if (store.listening(this)) {
                    call.run();
                }
            } else {
                post(store);
            }
        }

        void post(Store store) {
            new Handler(looper).post(() -> {
                if (store.listening(this)) {
                    call.run();
                }
            });
        }
    }

    /** The objects of one configuration name, by class, and the listeners on them. */
    static final class Store {
        private final Map<Class<?>, List<Object>> tables = new HashMap<>();
        private final List<Listener> listeners = new ArrayList<>();
        volatile long version;
        /** The threads in a write transaction: a thread's Realms of one name are one Realm, so they share it. */
        final Set<Thread> writers = ConcurrentHashMap.newKeySet();

        @SuppressWarnings("unchecked")
        synchronized <E> List<E> rows(Class<E> type) {
            return new ArrayList<>((List<E>) tables.getOrDefault(type, new ArrayList<>()));
        }

        synchronized void add(Object object) {
            tables.computeIfAbsent(object.getClass(), type -> new ArrayList<>()).add(object);
            version++;
        }

        synchronized boolean holds(Object object) {
            return ((RealmObject) object).realm != null && ((RealmObject) object).realm.store == this
                    && tables.getOrDefault(object.getClass(), new ArrayList<>()).stream().anyMatch(o -> o == object);
        }

        synchronized RealmObject find(Class<?> type, Field key, Object value) {
            for (Object object : tables.getOrDefault(type, new ArrayList<>())) {
                if (Objects.equals(read(object, key), value)) {
                    return (RealmObject) object;
                }
            }
            return null;
        }

        synchronized void remove(Object object) {
            tables.getOrDefault(object.getClass(), new ArrayList<>()).removeIf(o -> o == object);
            version++;
        }

        synchronized void clear(Class<?> type) {
            if (type == null) {
                tables.clear();
            } else {
                tables.remove(type);
            }
            version++;
        }

        synchronized boolean isEmpty() {
            return tables.values().stream().allMatch(List::isEmpty);
        }

        synchronized void touch() {
            version++;
        }

        synchronized Listener listen(Object owner, Runnable call) {
            Listener listener = new Listener(owner, call);
            listeners.add(listener);
            return listener;
        }

        synchronized void unlisten(Object owner) {
            listeners.removeIf(listener -> listener.owner == owner);
        }

        synchronized boolean listening(Listener listener) {
            return listeners.contains(listener);
        }

        /** A listener added by a listener waits for the next commit; one removed is not called. */
        void commit() {
            List<Listener> current;
            synchronized (this) {
                version++;
                current = new ArrayList<>(listeners);
            }
            for (Listener listener : current) {
                listener.deliver(this);
            }
        }
    }
}
