/*
 * Holds the app's shared string keys, default settings, numeric codes and service endpoints, along
 * with small predicates that classify a rating, a category type or a category average. The rating
 * predicates compare against the RATING_* codes, and the average check compares against
 * DEFAULT_CATEGORY_AVERAGE, so changing either constant changes what counts as neutral, positive,
 * negative or safe. REPORT_TYPE_MAP is filled once by createMap when the class is initialised and
 * cannot be modified afterwards.
 */
package com.soldato.whocalled.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Final, so it cannot be subclassed, and every member is static, so callers reach it only through
 * the class name.
 */
public final class Constants {

    /**
     * The three protection modes are compared as strings, so a stored value must match one of
     * these exactly, including upper case.
     */
    public static final String PROTECTION_ACTIVE = "ACTIVE";
    public static final String PROTECTION_PASSIVE = "PASSIVE";
    public static final String PROTECTION_NO = "NO";
    /**
     * The block ways are lower-case keys, unlike the upper-case protection modes, so the two sets
     * of values cannot be mixed up.
     */
    public static final String BLOCK_WAY_REJECT = "block_reject";
    public static final String BLOCK_WAY_DISALLOW = "block_disallow";
    public static final String CALL_TYPE_OUTGOING = "outgoing";
    public static final String CALL_TYPE_INCOMING = "incoming";
    public static final String BLOCK_TYPE_BY_NUMBER = "by_number";
    public static final String BLOCK_TYPE_BY_NAME = "by_name";
    public static final String BLOCK_TYPE_BY_GROUP = "by_group";
    public static final String API_URL = "https://api.phone-service.example/";
    /**
     * 28 = PIE
     */
    public static final int PIE_API_VERSION = 28;
    public static final String INFO_PROTECTION = "INFO_PROTECTION";
    public static final int DEFAULT_CATEGORY_AVERAGE = 6;
    public static final String DEFAULT_COMPANY = "Test Company";
    public static final int DEFAULT_POSITIVE_COUNT = 0;
    public static final int DEFAULT_NEGATIVE_COUNT = 0;
    public static final int DEFAULT_NEUTRAL_COUNT = 0;
    public static final int DEFAULT_RATING = 1;

    public static final String INFO_BLOCK_WAY = "INFO_BLOCK_WAY";
    public static final String INFO_BLOCK_CONTACT = "INFO_BLOCK_CONTACT";
    public static final String INFO_BLOCK_CONTACT_GROUP = "INFO_BLOCK_CONTACT_GROUP";
    public static final String INFO_BLOCK_SPAM_COMMUNITY = "INFO_BLOCK_SPAM_COMMUNITY";

    //DB Sensitivity
    public static final int DB_SENSITIVITY_LOW = 0;
    public static final int DB_SENSITIVITY_STANDARD = 1;
    public static final int DB_SENSITIVITY_HIGH = 2;
    /**
     * Aliases STANDARD, so the default sensitivity is 1 and sits between LOW at 0 and HIGH at 2.
     */
    public static final int DB_SENSITIVITY_DEFAULT = DB_SENSITIVITY_STANDARD;

    /**
     * The default protection is the "NO" mode.
     */
    public static final String PROTECTION_DEFAULT = PROTECTION_NO;
    /**
     * Holds the same text as ALERT_SYSTEM_NOTIFICATION, so a stored default compares equal to that
     * alert mode.
     */
    public static final String ALERT_DEFAULT = "SYSTEM_NOTIFICATION";
    /**
     * The default block way is the disallow key, not reject or pick-and-hang.
     */
    public static final String BLOCK_WAY_DEFAULT = BLOCK_WAY_DISALLOW;
    public static final String THEME_DEFAULT = "system";

    public static final String BLOCK_WAY_PICK_HANG = "block_pick_hang";
    public static final String ALERT_CUSTOM_CALL_SCREEN = "CUSTOM_CALL_SCREEN";
    public static final String ALERT_POP_UP = "POP_UP";
    public static final String APP_COLOR_DEFAULT = "green";

    //Report types
    // Staff, Administrative, Financial, Company, Survey
    public static final int REPORT_TYPE_STAFF = 1;
    public static final int REPORT_TYPE_ADMINISTRATIVE = 1;
    public static final int REPORT_TYPE_Financial = 1;
    public static final int REPORT_TYPE_Company = 1;
    public static final int REPORT_TYPE_Survey = 1;

    public static final String ALERT_SYSTEM_NOTIFICATION = "SYSTEM_NOTIFICATION";

    /**
     * The default page is PAGE_RECENTS, because both are 0.
     */
    public static final int PAGE_DEFAULT = 0;
    public static final int PAGE_RECENTS = 0;
    public static final int PAGE_CONTACTS = 1;
    //Correct Phone
    public static final int MIN_NUMBER_LENGTH = 6;
    public static final String URL_TERMS = "https://api.phone-service.example/terms.html";
    public static final String URL_PRIVACY_POLICY = "https://api.phone-service.example/conditions.html";
    public static final String URL_LEGAL_NOTICE = "https://api.phone-service.example/legal.html";
    public static final String URL_CONTACT_US = "https://api.phone-service.example/send_message";
    public static final String URL_EMERGENCY_NUMBER = "https://api.phone-service.example/emergency_numbers/";
    public static final String URL_CALL_DETAIL = "https://api.phone-service.example/Call";
    public static final String URL_GET_REPORTS = "https://api.phone-service.example/number/";
    public static final String URL_CHECKBOX = "https://api.phone-service.example/Checkbox";
    public static final String URL_GET_DATA = "https://api.phone-service.example/getDatabaseCommunity";

    public static final String URL_VERSION = "https://api.phone-service.example/GetLatestVersion";
    public static final String URL_DELETE_REVIEW = "https://api.phone-service.example/DeleteReview";
    public static final String URL_SET_REVIEW = "https://api.phone-service.example/Review";

    /**
     * The rating codes run from 0 to 2, and RATING_DEFAULT makes neutral the default.
     */
    public static final int RATING_NEUTRAL = 0;
    public static final int RATING_POSITIVE = 1;
    public static final int RATING_NEGATIVE = 2;
    public static final int RATING_DEFAULT = RATING_NEUTRAL;

    /**
     * Keys are the strings "1" to "15", so get("9") gives "Scam", while a key outside that range
     * or an int-formatted mismatch such as "09" gives null.
     */
    public static final Map<String, String> REPORT_TYPE_MAP = createMap();

    /**
     * Each rating predicate tests equality with one code, so a value outside 0 to 2 is neither
     * neutral, positive nor negative.
     */
    public static boolean isNeutral(int rating) {
        return rating == RATING_NEUTRAL;
    }

    public static boolean isPositive(int rating) {
        return rating == RATING_POSITIVE;
    }

    public static boolean isNegative(int rating) {
        return rating == RATING_NEGATIVE;
    }

    // Only the positive category "1" is safe; a null category type throws.
    public static boolean isSafeByCatType(String catType) {
        // The comparison is exact string equality, so "01" or " 1" is not safe.
        return catType.equals("1");
    }

    public static boolean isSafeByCategoryAverage(int categoryAverage) {
        // The bound is inclusive: an average of 6 is safe, but 7 is not.
        return categoryAverage <= DEFAULT_CATEGORY_AVERAGE;
    }

    /**
     * Keys are stored as strings rather than ints, so a caller holding a numeric category must
     * convert it with String.valueOf before looking it up.
     */
    private static Map<String, String> createMap() {
        Map<String, String> result = new HashMap<>();
        result.put("1", "Staff");
        result.put("2", "Administrative");
        result.put("3", "Financial");
        result.put("4", "Company");
        result.put("5", "Survey");
        result.put("6", "Spam");
        result.put("7", "Canvassing");
        result.put("8", "Call center");
        result.put("9", "Scam");
        result.put("10", "Survey");
        result.put("11", "Enterprise");
        result.put("12", "Non Profit");
        result.put("13", "Personal");
        result.put("14", "Professional");
        result.put("15", "Others");
        // Because the map is wrapped as unmodifiable, a put on REPORT_TYPE_MAP throws
        // UnsupportedOperationException instead of altering the shared table.
        return Collections.unmodifiableMap(result);
    }
}
