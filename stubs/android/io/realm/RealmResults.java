// Stand-in for Realm (io.realm.RealmResults), in memory, for running the app off-device. The results
// are live: the query runs again whenever the store has changed since it last ran.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm realm;
    private final Supplier<List<E>> query;
    private boolean loadUnreported;
    private List<E> rows;
    private long version;

    RealmResults(Realm realm, Supplier<List<E>> query, boolean async) {
        this.realm = realm;
        this.query = query;
        this.loadUnreported = async;
    }

    List<E> rows() {
        long now = realm == null ? -1 : realm.store.version;
        if (rows == null || now == -1 || now != version) {
            rows = query.get();
            version = now;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the rows as they are now, so writes made while iterating don't shift it. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, this::rows);
    }

    public RealmResults<E> sort(String field) {
        return where().sort(field).findAll();
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    /** The rows as they are now; writes made later don't change it. */
    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        return new OrderedRealmCollectionSnapshot<>(realm, new ArrayList<>(rows()));
    }

    public boolean deleteAllFromRealm() {
        realm.checkWrite();
        List<E> gone = new ArrayList<>(rows());
        for (E e : gone) {
            realm.store.remove(e);
        }
        return !gone.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listen(() -> listener.onChange(this));
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listen(() -> listener.onChange(this, new OrderedCollectionChangeSet()));
    }

    private void listen(Runnable call) {
        Realm.Listener listener = realm.store.listen(this, call);
        if (loadUnreported && listener.looper != null) {
            loadUnreported = false;
            listener.post(realm.store);
        }
    }

    public void removeAllChangeListeners() {
        realm.store.unlisten(this);
    }
}
