// Stand-in for Realm (io.realm.OrderedCollectionChangeSet), in memory, for running the app
// off-device. The app's listeners only need to hear that a collection changed, so the set names no
// ranges.
package io.realm;

public final class OrderedCollectionChangeSet {
}
