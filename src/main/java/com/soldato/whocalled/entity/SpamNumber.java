/*
 * Holds what the community knows of one number: its positive, negative and neutral vote counts and
 * their total, a category average, a company name, a rating, and the number split into a country
 * code and a national part. Being Serializable lets it travel as an Intent extra, as
 * FloatingWindow reads it. The short constructor works out the total for the caller, while the
 * full one and the setters store each value exactly as given.
 */
package com.soldato.whocalled.entity;

import java.io.Serializable;

/**
 * A number from the community spam list, with its vote counts, category average and rating.
 */
public class SpamNumber implements Serializable {
    private String phone;
    private int count;
    private int positiveCount;
    private int negativeCount;
    private int neutralCount;
    private int categoryAverage;
    private String companyName;
    private int rating;
    private String countryCode;
    private String nationalNumber;

    /**
     * Leaves the strings null and every count and the rating at zero.
     */
    public SpamNumber() {
    }

    public SpamNumber(String phone, int positiveCount, int negativeCount, int neutralCount,
                      int categoryAverage, String companyName, int rating) {
        // The total is the sum of the three vote counts, so 3 positive, 5 negative and 1 neutral
        // give a count of 9. The country code and national number stay null.
        this(phone, positiveCount + negativeCount + neutralCount, positiveCount, negativeCount,
                neutralCount, categoryAverage, companyName, rating, null, null);
    }

    /**
     * Stores count as given without checking that it equals the sum of the three vote counts.
     */
    public SpamNumber(String phone, int count, int positiveCount, int negativeCount, int neutralCount,
                      int categoryAverage, String companyName, int rating, String countryCode,
                      String nationalNumber) {
        this.phone = phone;
        this.count = count;
        this.positiveCount = positiveCount;
        this.negativeCount = negativeCount;
        this.neutralCount = neutralCount;
        this.categoryAverage = categoryAverage;
        this.companyName = companyName;
        this.rating = rating;
        this.countryCode = countryCode;
        this.nationalNumber = nationalNumber;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * FloatingWindow shows the rating, company and review count only when this is above zero.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPositiveCount() {
        return positiveCount;
    }

    public void setPositiveCount(int positiveCount) {
        this.positiveCount = positiveCount;
    }

    public int getNegativeCount() {
        return negativeCount;
    }

    public void setNegativeCount(int negativeCount) {
        this.negativeCount = negativeCount;
    }

    public int getNeutralCount() {
        return neutralCount;
    }

    public void setNeutralCount(int neutralCount) {
        this.neutralCount = neutralCount;
    }

    public int getCategoryAverage() {
        return categoryAverage;
    }

    public void setCategoryAverage(int categoryAverage) {
        this.categoryAverage = categoryAverage;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getNationalNumber() {
        return nationalNumber;
    }

    public void setNationalNumber(String nationalNumber) {
        this.nationalNumber = nationalNumber;
    }
}
