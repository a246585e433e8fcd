/*
 * Declares getter and setter pairs for seven properties, five Strings, an int id and a boolean
 * read, each read through realmGet$ and written through realmSet$.
 */
package io.realm;

public interface com_obvotec_agylia_agylia_Data_StoredNotificationRealmProxyInterface {
    /**
     * primaryKey is a String property separate from the int id below.
     */
    public String realmGet$primaryKey();
    public void realmSet$primaryKey(String value);
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$contentRef();
    public void realmSet$contentRef(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$message();
    public void realmSet$message(String value);
    public String realmGet$date();
    public void realmSet$date(String value);
    public boolean realmGet$read();
    public void realmSet$read(boolean value);
}
