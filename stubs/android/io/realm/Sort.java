// Stand-in for Realm (io.realm.Sort), in memory, for running the app off-device.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
