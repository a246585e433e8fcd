/*
 * Declares getter and setter pairs for three String properties, endPoint, authToken and agent,
 * read through realmGet$ and written through realmSet$.
 */
package io.realm;

public interface com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface {
    public String realmGet$endPoint();
    public void realmSet$endPoint(String value);
    public String realmGet$authToken();
    public void realmSet$authToken(String value);
    public String realmGet$agent();
    public void realmSet$agent(String value);
}
