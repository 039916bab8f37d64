package com.soldato.whocalled.entity;

import java.util.List;

/**
 * What the server knows of a number: its reviews (the JSON key "reviews").
 */
public class ReviewInfo {
    private List<Review> reviews;

    public List<Review> getReviews() {
        return reviews;
    }
}
