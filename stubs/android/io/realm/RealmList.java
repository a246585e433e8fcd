// Stand-in for Realm (io.realm.RealmList), in memory, for running the app off-device. A list inside
// a managed object holds managed objects and can be queried.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    transient Realm realm;

    public RealmList() {
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, () -> new ArrayList<>(this));
    }
}
