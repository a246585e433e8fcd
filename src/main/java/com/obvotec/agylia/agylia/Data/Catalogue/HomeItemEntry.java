package com.obvotec.agylia.agylia.Data.Catalogue;

import io.realm.RealmObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One card of a home row, tile or list: a static entry from the settings or a catalogue item
 * (CatalogueItem.ToHomeItemEntry). action is the URI a tap performs.
 */
public class HomeItemEntry extends RealmObject implements Serializable {

    private String ref;
    private String title = "";
    private String image;
    private String detail = "";
    private String action;
    private String type;
    private int priorityOrder;
    private String created;
    private String modified;

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getType() {
        return type;
    }

    public int getPriorityOrder() {
        return priorityOrder;
    }

    public void setPriorityOrder(int priorityOrder) {
        this.priorityOrder = priorityOrder;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public Date getCreatedDate() {
        return parseDate(created);
    }

    public Date getModifiedDate() {
        return parseDate(modified);
    }

    // Reads "yyyy-MM-ddTHH:mm:ss" in UTC, ignoring any fraction or zone after it. A missing or
    // unreadable date gives the epoch, so the entry sorts as oldest.
    private static Date parseDate(String value) {
        if (value == null) {
            return new Date(0);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value.substring(0, Math.min(19, value.length())));
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
