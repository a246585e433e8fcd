// Stand-in for Realm (io.realm.RealmModel), in memory, for running the app off-device: marks a
// class whose objects the store keeps.
package io.realm;

public interface RealmModel {
}
