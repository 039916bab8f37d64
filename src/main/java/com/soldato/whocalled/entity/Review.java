package com.soldato.whocalled.entity;

/**
 * One review of a number from the server; the field names are the JSON keys. timecreate is the
 * time of the review in milliseconds, type its rating ("0" neutral, "1" safe, "2" spam) and
 * category a key of Constants.REPORT_TYPE_MAP.
 */
public class Review {
    private String title;
    private String name;
    private String international;
    private String timecreate;
    private String type;
    private String category;
    private String comment;

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getInternational() {
        return international;
    }

    public String getTimecreate() {
        return timecreate;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getComment() {
        return comment;
    }
}
