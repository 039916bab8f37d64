/*
 * Stand-in for the CountryCodePicker library's country group (com.hbb20.CCPCountryGroup): the
 * countries that share one calling code, told apart by area code. The served library keeps these
 * fields private, and the app reads them.
 */
package com.hbb20;

import java.util.HashMap;

public class CCPCountryGroup {
    /**
     * The country picked when no area code matches.
     */
    public final String defaultNameCode;
    /**
     * Country name code to its area codes, joined by "/".
     */
    public final HashMap<String, String> nameCodeToAreaCodesMap;

    public CCPCountryGroup(String defaultNameCode, HashMap<String, String> nameCodeToAreaCodesMap) {
        this.defaultNameCode = defaultNameCode;
        this.nameCodeToAreaCodesMap = nameCodeToAreaCodesMap;
    }
}
