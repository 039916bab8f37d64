package com.soldato.whocalled.entity;

import com.soldato.whocalled.util.Utilities;

import java.io.Serializable;

/**
 * One call log entry: who called (name, number, contact id), the call type (CallLog.Calls types,
 * plus 550 masked and 551 voicemail), when and how long, the SIM it used, how many calls it
 * stands for and the user's rating of the number (0 neutral, 1 safe, 2 spam, -1 none).
 */
public class RecentLog implements Serializable {
    private long id;
    private long contactId;
    private final String name;
    private final String number;
    private String original_number;
    private final int type;
    private final long duration;
    private final long date;
    private int count;
    private final String simSRNo;
    private final int ratingType;
    private String photo;
    private int position = -1;
    private boolean needToBold;

    public RecentLog(String name, String number, int type, long duration, long date, int count,
                     String simSRNo, int ratingType) {
        this.name = name;
        this.number = number;
        this.original_number = number;
        this.type = type;
        this.duration = duration;
        this.date = date;
        this.count = count;
        this.simSRNo = simSRNo;
        this.ratingType = ratingType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getOriginal_number() {
        return original_number;
    }

    public void setOriginal_number(String original_number) {
        this.original_number = original_number;
    }

    public int getType() {
        return type;
    }

    /**
     * In seconds.
     */
    public long getDuration() {
        return duration;
    }

    public long getDate() {
        return date;
    }

    /**
     * The day of the call, the text of the date header it is listed under.
     */
    public String getStrDate() {
        return Utilities.getDate(date, "dd MMM yyyy");
    }

    /**
     * The time of day of the call.
     */
    public String getTime() {
        return Utilities.getDate(date, "hh:mm a");
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getSimSRNo() {
        return simSRNo;
    }

    public int getRatingType() {
        return ratingType;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isNeedToBold() {
        return needToBold;
    }

    public void setNeedToBold(boolean needToBold) {
        this.needToBold = needToBold;
    }
}
