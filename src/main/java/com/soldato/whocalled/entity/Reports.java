package com.soldato.whocalled.entity;

import java.io.Serializable;

/**
 * The user's own report of a number: the server's id for it, the rating (cat type 0 neutral,
 * 1 safe, 2 spam), the category (1..15), the comment and the company.
 */
public class Reports implements Serializable {
    private final String report_server_id;
    private final String phone_number;
    private final String report_cat_type;
    private final String report_type;
    private final String report_comment;
    private final String report_company;

    public Reports(String reportServerId, String phoneNumber, String reportCatType,
                   String reportType, String reportComment, String reportCompany) {
        this.report_server_id = reportServerId;
        this.phone_number = phoneNumber;
        this.report_cat_type = reportCatType;
        this.report_type = reportType;
        this.report_comment = reportComment;
        this.report_company = reportCompany;
    }

    public String getReport_server_id() {
        return report_server_id;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public String getReport_cat_type() {
        return report_cat_type;
    }

    public String getReport_type() {
        return report_type;
    }

    public String getReport_comment() {
        return report_comment;
    }

    public String getReport_company() {
        return report_company;
    }
}
