// Stand-in for Realm (io.realm.RealmChangeListener), in memory, for running the app off-device.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
