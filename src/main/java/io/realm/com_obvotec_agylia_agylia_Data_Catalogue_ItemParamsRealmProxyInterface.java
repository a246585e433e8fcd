/*
 * Declares paired String accessors for a phone-app value and a primary key.
 */
package io.realm;

public interface com_obvotec_agylia_agylia_Data_Catalogue_ItemParamsRealmProxyInterface {
    public String realmGet$phoneApp();
    public void realmSet$phoneApp(String value);
    public String realmGet$primaryKey();
    public void realmSet$primaryKey(String value);
}
