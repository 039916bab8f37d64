package com.soldato.whocalled.entity;

/**
 * One emergency service and its number(s).
 */
public class EmergencyNumber {
    private String title;
    private String numbers;

    public String getTitle() {
        return title;
    }

    public String getNumbers() {
        return numbers;
    }
}
