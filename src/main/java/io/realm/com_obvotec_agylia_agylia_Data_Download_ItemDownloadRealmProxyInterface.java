/*
 * Declares paired accessors for a String item id and an int content version.
 */
package io.realm;

public interface com_obvotec_agylia_agylia_Data_Download_ItemDownloadRealmProxyInterface {
    public String realmGet$itemId();
    public void realmSet$itemId(String value);
    public int realmGet$contentVersion();
    public void realmSet$contentVersion(int value);
}
