// Stand-in for Realm (io.realm.Case), in memory, for running the app off-device.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
