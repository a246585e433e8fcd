/*
 * Declares the get and set accessors for a session record. String fields hold the id, description,
 * location, status, enrolment mode, enrolment value and organiser user name. Date fields hold the
 * start, end, creation, enrolment deadline and cancellation deadline. Two int fields hold the seat
 * counts. Each field has one realmGet$ and one realmSet$ method of the same type.
 */
package io.realm;

import java.util.Date;

public interface com_obvotec_agylia_agylia_Data_Catalogue_SessionRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public Date realmGet$startDate();
    public void realmSet$startDate(Date value);
    public Date realmGet$endDate();
    public void realmSet$endDate(Date value);
    public String realmGet$description();
    public void realmSet$description(String value);
    /**
     * The seat counts are primitive int, so unlike the String and Date fields they can never be
     * null.
     */
    public int realmGet$totalSeats();
    public void realmSet$totalSeats(int value);
    public int realmGet$availableSeats();
    public void realmSet$availableSeats(int value);
    public String realmGet$location();
    public void realmSet$location(String value);
    public Date realmGet$creationDate();
    public void realmSet$creationDate(Date value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public String realmGet$enrolmentMode();
    public void realmSet$enrolmentMode(String value);
    public String realmGet$organiserUserName();
    public void realmSet$organiserUserName(String value);
    public Date realmGet$enrolmentDeadline();
    public void realmSet$enrolmentDeadline(Date value);
    public Date realmGet$cancellationDeadline();
    public void realmSet$cancellationDeadline(Date value);
    public String realmGet$enrolment();
    public void realmSet$enrolment(String value);
}
