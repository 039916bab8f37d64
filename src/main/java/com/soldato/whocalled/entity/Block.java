package com.soldato.whocalled.entity;

/**
 * A number on the user's block list: blocked by itself ("by_number") or as a member of a blocked
 * contact group ("by_group", with the group's id).
 */
public class Block {
    private final String phone;
    private final String name;
    private final String note;
    private final String type;
    private final String countryCode;
    private final String nationalNumber;
    private final String group_id;

    public Block(String phone, String name, String note, String type, String countryCode,
                 String nationalNumber) {
        // A block without a group stores "", which the duplicate check matches with gp_id = ''.
        this(phone, name, note, type, countryCode, nationalNumber, "");
    }

    public Block(String phone, String name, String note, String type, String countryCode,
                 String nationalNumber, String groupId) {
        this.phone = phone;
        this.name = name;
        this.note = note;
        this.type = type;
        this.countryCode = countryCode;
        this.nationalNumber = nationalNumber;
        this.group_id = groupId;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getType() {
        return type;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNationalNumber() {
        return nationalNumber;
    }

    public String getGroup_id() {
        return group_id;
    }
}
