// Stand-in for Realm (io.realm.OrderedRealmCollectionChangeListener), in memory, for running the
// app off-device.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
