/*
 * Records one reading report: the account, a string id, the manga as a string, the chapter number
 * being read as an int, free report text and an Object timestamp. The empty constructor leaves the
 * object fields null and chapReading 0, and the class offers only getters.
 */
package com.obvelor.mangaz.model.object.user;

public class ReadingReport {

    private UserAccount account;
    private String id;
    private String manga;
    private int chapReading;
    private String reportText;
    private Object timestamp;

    public ReadingReport() {
    }

    public ReadingReport(UserAccount account, String id, String manga, int chapReading, String reportText, Object timestamp) {
        this.account = account;
        this.id = id;
        this.manga = manga;
        this.chapReading = chapReading;
        this.reportText = reportText;
        this.timestamp = timestamp;
    }

    public String getManga() {
        return manga;
    }

    public int getChapReading() {
        return chapReading;
    }

    public UserAccount getAccount() {
        return account;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public String getId() {
        return id;
    }

    public String getReportText() {
        return reportText;
    }
}
