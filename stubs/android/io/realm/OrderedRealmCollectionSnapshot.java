// Stand-in for Realm (io.realm.OrderedRealmCollectionSnapshot), in memory, for running the app off-device.
// A snapshot keeps the rows it was made from, whatever is written after.
package io.realm;

import java.util.List;

public class OrderedRealmCollectionSnapshot<E> extends RealmResults<E> {
    OrderedRealmCollectionSnapshot(Realm realm, List<E> rows) {
        super(realm, () -> rows, false);
    }
}
