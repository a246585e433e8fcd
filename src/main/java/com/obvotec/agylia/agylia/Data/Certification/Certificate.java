package com.obvotec.agylia.agylia.Data.Certification;

/**
 * One certificate the learner holds. certificationTitle is filled in from its certification.
 */
public class Certificate {

    private int id;
    private int certificationId;
    private String title;
    private String certificationTitle;
    private String timestamp;

    public int getId() {
        return id;
    }

    public int getCertificationId() {
        return certificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getCertificationTitle() {
        return certificationTitle;
    }

    public void setCertificationTitle(String certificationTitle) {
        this.certificationTitle = certificationTitle;
    }

    /**
     * When it was awarded, as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
     */
    public String getTimestamp() {
        return timestamp;
    }
}
