/*
 * Declares accessors for a record with a String id and two RealmList collections, one of Category
 * and one of CatalogueItem.
 */
package io.realm;

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;
import com.obvotec.agylia.agylia.Data.Catalogue.Category;

public interface com_obvotec_agylia_agylia_Data_Catalogue_UserCatalogueRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    /**
     * These setters take a whole RealmList rather than single elements.
     */
    public RealmList<Category> realmGet$categories();
    public void realmSet$categories(RealmList<Category> value);
    public RealmList<CatalogueItem> realmGet$items();
    public void realmSet$items(RealmList<CatalogueItem> value);
}
