package com.soldato.whocalled.entity;

/**
 * The colour given to a contact's placeholder picture, kept so the contact keeps its colour.
 */
public class PlaceHolderData {
    private final int lastColor;

    public PlaceHolderData(int lastColor) {
        this.lastColor = lastColor;
    }

    public int getLastColor() {
        return lastColor;
    }
}
