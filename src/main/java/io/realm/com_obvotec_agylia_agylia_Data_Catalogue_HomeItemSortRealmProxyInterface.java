/*
 * Declares paired accessors for a sort key and an ascending setting, both typed as String.
 */
package io.realm;

public interface com_obvotec_agylia_agylia_Data_Catalogue_HomeItemSortRealmProxyInterface {
    public String realmGet$key();
    public void realmSet$key(String value);
    public String realmGet$ascending();
    public void realmSet$ascending(String value);
}
