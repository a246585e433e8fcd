package com.obvotec.agylia.agylia.Data.Certification;

/**
 * A certification; certificationId and timestamp are filled in from the learner's certificate.
 */
public class Certification {

    private int id;
    private String name;
    private int certificationId;
    private String timestamp;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setCertificationId(int certificationId) {
        this.certificationId = certificationId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
