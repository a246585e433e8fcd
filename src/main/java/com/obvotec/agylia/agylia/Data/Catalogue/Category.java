/*
 * Holds one catalogue category as Gson reads it from the catalogue JSON, each field under its
 * capitalised key, and as Realm stores it, keyed by primaryKey rather than by id.
 */
package com.obvotec.agylia.agylia.Data.Catalogue;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

/**
 * A catalogue category; items name theirs by id. primaryKey is set to the id before saving.
 */
public class Category extends RealmObject implements Serializable {

    @PrimaryKey
    private String primaryKey;

    @SerializedName("Id")
    private String id;

    @SerializedName("Name")
    private String name;

    @SerializedName("ShowInCatalogue")
    private boolean showInCatalogue;

    @SerializedName("Index")
    private int index;

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * The category filter in CatalogueService matches its parameter against either this id or the
     * name, then uses the ids.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
