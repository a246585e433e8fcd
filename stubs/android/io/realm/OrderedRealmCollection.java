// Stand-in for Realm (io.realm.OrderedRealmCollection), in memory, for running the app off-device.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
