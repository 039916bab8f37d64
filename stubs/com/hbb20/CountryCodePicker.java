/*
 * Stand-in for the CountryCodePicker view (com.hbb20.CountryCodePicker); the served library lacks
 * the static DEFAULT_COUNTRY that the app sets. It shows the selected country's calling code and
 * name code, and a tap offers every country that libphonenumber knows. The code-to-country work is
 * libphonenumber's.
 */
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

public class CountryCodePicker extends AppCompatTextView {
    /**
     * The name code a new picker starts with; the device locale's country when it is not set.
     */
    public static String DEFAULT_COUNTRY;

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    private String nameCode = "US";
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String start = DEFAULT_COUNTRY == null || DEFAULT_COUNTRY.isEmpty()
                ? Locale.getDefault().getCountry() : DEFAULT_COUNTRY;
        if (phoneNumberUtil.getCountryCodeForRegion(start.toUpperCase(Locale.ROOT)) != 0) {
            nameCode = start.toUpperCase(Locale.ROOT);
        }
        showSelection();
        // A tap opens a plain list with no search field and no flags, unlike the library's own
        // picker dialog.
        setOnClickListener(v -> showCountries());
    }

    public void setCountryForPhoneCode(int phoneCode) {
        String region = phoneNumberUtil.getRegionCodeForCountryCode(phoneCode);
        if (!PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region) && !"ZZ".equals(region)) {
            select(region);
        }
    }

    public void setCountryForNameCode(String countryNameCode) {
        if (countryNameCode != null
                && phoneNumberUtil.getCountryCodeForRegion(countryNameCode.toUpperCase(Locale.ROOT)) != 0) {
            select(countryNameCode.toUpperCase(Locale.ROOT));
        }
    }

    public String getSelectedCountryCode() {
        return String.valueOf(phoneNumberUtil.getCountryCodeForRegion(nameCode));
    }

    public String getSelectedCountryNameCode() {
        return nameCode;
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    private void select(String region) {
        nameCode = region;
        showSelection();
        if (listener != null) {
            listener.onCountrySelected();
        }
    }

    private void showSelection() {
        // Calling code and name code are shown as plain text; the library's view shows a flag
        // beside them.
        setText("+" + getSelectedCountryCode() + " " + nameCode);
    }

    private void showCountries() {
        TreeMap<String, String> byName = new TreeMap<>();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            byName.put(new Locale("", region).getDisplayCountry() + " (+"
                    + phoneNumberUtil.getCountryCodeForRegion(region) + ")", region);
        }
        ArrayList<String> regions = new ArrayList<>(byName.values());
        new AlertDialog.Builder(getContext())
                .setItems(byName.keySet().toArray(new String[0]), (dialog, which) -> select(regions.get(which)))
                .show();
    }

    public interface OnCountryChangeListener {
        void onCountrySelected();
    }
}
