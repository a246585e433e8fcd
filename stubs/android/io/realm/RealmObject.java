// Stand-in for Realm (io.realm.RealmObject), in memory, for running the app off-device. A managed
// object is the store's own copy; its realm is the Realm that put it there.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient Realm realm;

    public Realm getRealm() {
        return realm;
    }

    public boolean isManaged() {
        return realm != null;
    }

    /** Called with this object after every commit on its store. */
    public final void addChangeListener(RealmChangeListener<RealmModel> listener) {
        if (realm == null) {
            throw new IllegalArgumentException("Only managed objects can have change listeners");
        }
        realm.store.listen(this, () -> listener.onChange(this));
    }
}
