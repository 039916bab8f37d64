/*
 * Persists the app's blocking, alert, theme, onboarding and bookkeeping settings in one private
 * SharedPreferences file named after the app_name string resource. It offers one getter/setter
 * pair per fixed key, plus generic typed accessors for keys the caller supplies. Instance reads go
 * through the SharedPreferences and writes through one Editor created in the constructor,
 * committing synchronously after each put, so a setter's value is on disk when it returns. Two
 * list settings are stored as Gson JSON strings and decoded back to List<String>, falling back to
 * an empty list. Static helpers keep a per-id color map in a second file, AvtarImages, which is
 * written asynchronously.
 */
package com.soldato.whocalled.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldato.whocalled.R;
import com.soldato.whocalled.entity.PlaceHolderData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceSettings {
    private final SharedPreferences sp;
    /**
     * One Editor serves every setter of the instance. Puts collect on it until a commit, so each
     * setter commits at once and no value is left waiting for a later call.
     */
    private final SharedPreferences.Editor editor;
    /**
     * Each String field below holds a preference key, not a value. Changing a key's text leaves
     * data already saved under the old text unreachable, and the getter then returns its default.
     */
    private final String blockSpamCommunityIncoming = "blockSpamCommunityIncoming";
    private final String blockSpamCommunityOutgoing = "blockSpamCommunityOutgoing";
    private String ISEMERGENCYSAVED = "isEmergencySaved";
    private String CALLING_SIM_TYPE = "callingSimType";
    private String communityDbSensitivity = "communityDbSensitivity";
    private String blockSpamIncoming = "blockSpamIncoming";
    private String blockSpamOutgoing = "blockSpamOutgoing";
    private String blockUnknownIncoming = "blockUnknownIncoming";
    private String blockUnknownOutgoing = "blockUnknownOutgoing";
    private String blockHiddenIncoming = "blockHiddenIncoming";
    private String blockHiddenOutgoing = "blockHiddenOutgoing";
    private String blockForeignIncoming = "blockForeignIncoming";
    private String blockForeignOutgoing = "blockForeignOutgoing";
    private String blockWay = "blockWay";
    private String removeBlockedCallLog = "removeBlockedCallLog";
    private String protectionType = "protection_type";
    public static final String protectionPageDisplayed = "protection_page_displayed";
    private final String introPageDisplayed = "intro_page_displayed";
    private final String lastCheckedVersion = "last_Checked_version";
    public static final String KEY_GET_SPAM_DATA = "last_time_to_get_data";
    private String alertType = "alert_level";
    private String isFirstTime = "is_first_time";
    private String theme = "theme";
    private String MissedId = "MissedId";
    private String needToSendData = "send_data";
    private final String SIM_DATA = "simData";
    private final String MISSED_CALL_NOTIFICATION = "missedCallNotification";

    /**
     * Opens the file named by the app_name resource. If that string changed, every instance would
     * open a new, empty file, and all getters would return their defaults.
     */
    public PreferenceSettings(Context context) {
        sp = context.getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public boolean isBlockSpamCommunityIncoming() {
        return sp.getBoolean(this.blockSpamCommunityIncoming, false);
    }

    public void setBlockSpamCommunityIncoming(boolean mBlockSpamCommunityIncoming) {
        this.editor.putBoolean(this.blockSpamCommunityIncoming, mBlockSpamCommunityIncoming)
                .commit();
    }

    public boolean isBlockSpamCommunityOutgoing() {
        return sp.getBoolean(this.blockSpamCommunityOutgoing, false);
    }

    public void setBlockSpamCommunityOutgoing(boolean mBlockSpamCommunityOutgoing) {
        this.editor.putBoolean(this.blockSpamCommunityOutgoing, mBlockSpamCommunityOutgoing)
                .commit();
    }

    public boolean isEmergencySaved() {
        return sp.getBoolean(ISEMERGENCYSAVED, false);
    }

    public void setEmergencySaved(boolean saved) {
        this.editor.putBoolean(ISEMERGENCYSAVED, saved);
        this.editor.commit();
    }

    public int getCallingSim() {
        // Returns -1 when no SIM choice has been stored.
        return sp.getInt(CALLING_SIM_TYPE, -1);
    }

    public void setCallingSim(int sim) {
        this.editor.putInt(CALLING_SIM_TYPE, sim).commit();
    }

    public int getCommunityDbSensitivity() {
        // Sensitivity reads as 1 until a value is stored.
        return sp.getInt(this.communityDbSensitivity, 1);
    }

    public void setCommunityDbSensitivity(int mCommunityDbSensitivity) {
        this.editor.putInt(this.communityDbSensitivity, mCommunityDbSensitivity).commit();
    }

    public boolean isBlockSpamIncoming() {
        return sp.getBoolean(this.blockSpamIncoming, false);
    }

    public void setBlockSpamIncoming(boolean mBlockSpamIncoming) {
        this.editor.putBoolean(this.blockSpamIncoming, mBlockSpamIncoming).commit();
    }

    public boolean isBlockSpamOutgoing() {
        return sp.getBoolean(this.blockSpamOutgoing, false);
    }

    public void setBlockSpamOutgoing(boolean mBlockSpamOutgoing) {
        this.editor.putBoolean(this.blockSpamOutgoing, mBlockSpamOutgoing).commit();
    }

    public boolean isBlockUnknownIncoming() {
        return sp.getBoolean(this.blockUnknownIncoming, false);
    }

    public void setBlockUnknownIncoming(boolean mBlockUnknownIncoming) {
        this.editor.putBoolean(this.blockUnknownIncoming, mBlockUnknownIncoming).commit();
    }

    public boolean isBlockUnknownOutgoing() {
        return sp.getBoolean(this.blockUnknownOutgoing, false);
    }

    public void setBlockUnknownOutgoing(boolean mBlockUnknownOutgoing) {
        this.editor.putBoolean(this.blockUnknownOutgoing, mBlockUnknownOutgoing).commit();
    }

    public boolean isBlockHiddenIncoming() {
        return sp.getBoolean(this.blockHiddenIncoming, false);
    }

    public void setBlockHiddenIncoming(boolean mBlockHiddenIncoming) {
        this.editor.putBoolean(this.blockHiddenIncoming, mBlockHiddenIncoming).commit();
    }

    public boolean isBlockHiddenOutgoing() {
        return sp.getBoolean(this.blockHiddenOutgoing, false);
    }

    public void setBlockHiddenOutgoing(boolean mBlockHiddenOutgoing) {
        this.editor.putBoolean(this.blockHiddenOutgoing, mBlockHiddenOutgoing).commit();
    }

    public boolean isBlockForeignIncoming() {
        return sp.getBoolean(this.blockForeignIncoming, false);
    }

    public void setBlockForeignIncoming(boolean mBlockForeignIncoming) {
        this.editor.putBoolean(this.blockForeignIncoming, mBlockForeignIncoming).commit();
    }

    public boolean isBlockForeignOutgoing() {
        return sp.getBoolean(this.blockForeignOutgoing, false);
    }

    public void setBlockForeignOutgoing(boolean mBlockForeignOutgoing) {
        this.editor.putBoolean(this.blockForeignOutgoing, mBlockForeignOutgoing).commit();
    }

    public String getBlockWay() {
        // Returns "block_disallow" until a block way is stored.
        return sp.getString(blockWay, "block_disallow");
    }

    public void setBlockWay(String mBlockWay) {
        this.editor.putString(this.blockWay, mBlockWay).commit();
    }

    public boolean isRemoveBlockedCallLog() {
        return sp.getBoolean(this.removeBlockedCallLog, false);
    }

    public void setRemoveBlockedCallLog(boolean mRemoveBlockedCallLog) {
        this.editor.putBoolean(this.removeBlockedCallLog, mRemoveBlockedCallLog).commit();
    }

    public String getProtectionType() {
        // Returns "NO" until a protection type is stored.
        return sp.getString(this.protectionType, "NO");
    }

    public void setProtectionType(String mProtectionType) {
        this.editor.putString(this.protectionType, mProtectionType).commit();
    }

    public boolean isProtectionPageDisplayed() {
        return sp.getBoolean(protectionPageDisplayed, false);
    }

    public void setProtectionPageDisplayed(boolean mProtectionPageDisplayed) {
        this.editor.putBoolean(protectionPageDisplayed, mProtectionPageDisplayed).commit();
    }

    public boolean isIntroPageDisplayed() {
        return sp.getBoolean(introPageDisplayed, false);
    }

    public void setIntroPageDisplayed(boolean mIntroPageDisplayed) {
        this.editor.putBoolean(introPageDisplayed, mIntroPageDisplayed).commit();
    }

    public void setLastVersionCheckedTime(long timeStamp) {
        this.editor.putLong(lastCheckedVersion, timeStamp).commit();
    }

    public long getLastVersionCheckedTime() {
        // A result of 0 means no check time has been recorded yet.
        return sp.getLong(lastCheckedVersion, 0l);
    }

    public String getAlertType() {
        // Returns "SYSTEM_NOTIFICATION" until an alert type is stored.
        return sp.getString(this.alertType, "SYSTEM_NOTIFICATION");
    }

    public void setAlertType(String mAlertType) {
        this.editor.putString(this.alertType, mAlertType).commit();
    }

    public boolean isFirstTime() {
        // Reads true on a fresh install or after clearSession, until setIsFirstTime(false) is
        // called.
        return sp.getBoolean(this.isFirstTime, true);
    }

    public void setIsFirstTime(boolean mIsFirstTime) {
        this.editor.putBoolean(this.isFirstTime, mIsFirstTime).commit();
    }

    public void setStringValueInPreference(String key, String value) {
        // TextUtils.isEmpty is true for both null and "", so such values are dropped and the
        // stored string stays as it was. This method therefore cannot erase a value.
        if (!TextUtils.isEmpty(value)) {
            this.editor.putString(key, value).commit();
        }
    }

    public String getStringValueFromPreference(String key) {
        // An absent key reads as "".
        return sp.getString(key, "");
    }

    public void setIntValueInPreference(String key, int value) {
        // -1 is skipped because it is also the getter's default, so -1 means "unset" in both
        // directions. For example, setIntValueInPreference(k, -1) followed by
        // getIntValueFromPreference(k) returns the earlier value, or -1 if there was none.
        if (value != -1) {
            this.editor.putInt(key, value).commit();
        }
    }

    public int getIntValueFromPreference(String key) {
        return sp.getInt(key, -1);
    }

    public void setBooleanValueInPreference(String key, boolean value) {
        {
            // Unlike the int, long and string variants, every value is written here, false
            // included.
            this.editor.putBoolean(key, value).commit();
        }
    }

    public boolean getBooleanValueFromPreference(String key) {
        return sp.getBoolean(key, false);
    }

    public void setLongValueInPreference(String key, long value) {
        // As with ints, -1 is never written, so it stays free to mean "absent" for
        // getLongValueFromPreference.
        if (value != -1) {
            this.editor.putLong(key, value).commit();
        }
    }

    public long getLongValueFromPreference(String key) {
        return sp.getLong(key, -1);
    }

    public String getTheme() {
        // Returns "system" until a theme is stored.
        return sp.getString(this.theme, "system");
    }

    public void setTheme(String mTheme) {
        this.editor.putString(this.theme, mTheme).commit();
    }

    public void clearSession() {
        // Removes every key in this instance's file only; the AvtarImages file is left untouched.
        // Afterwards every getter returns its default, so isFirstTime and getNeedSendData read
        // true again.
        editor.clear();
        editor.commit();
    }

    public long getMissedId() {
        // Returns 0 until an id has been stored.
        return sp.getLong(this.MissedId, 0L);
    }

    public void setMissedId(long mMissedId) {
        this.editor.putLong(this.MissedId, mMissedId).commit();
    }

    public boolean getNeedSendData() {
        // Reads true until set otherwise, including after clearSession.
        return sp.getBoolean(this.needToSendData, true);
    }

    public void setNeedSendData(boolean mNeedSendData) {
        this.editor.putBoolean(this.needToSendData, mNeedSendData).commit();
    }

    /**
     * Stores each id's color under the id's decimal string, but only for ids not already in the
     * file. The first color saved for an id is kept: if 42 was saved with color A, a later call
     * passing 42 with color B leaves A. apply writes in the background, unlike the commit used by
     * the instance setters.
     */
    public static void saveHashMap(Context context, HashMap<Long, PlaceHolderData> list) {
        SharedPreferences shPref = context.getSharedPreferences("AvtarImages", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPref.edit();
        for (Map.Entry<Long, PlaceHolderData> entry : list.entrySet()) {
            if (!shPref.contains(String.valueOf(entry.getKey()))) {
                PlaceHolderData temp = list.get(entry.getKey());
                editor.putInt(String.valueOf(entry.getKey()), temp.getLastColor());
            }
        }
        editor.apply();
    }

    /**
     * Rebuilds the id-to-color map by parsing every key back to a Long. A single try surrounds the
     * whole loop, so a key that is not a number, or a value that is not an int, ends the load
     * early; the entries read up to that point are still returned.
     */
    public static HashMap<Long, Integer> loadHashMap(Context context) {
        HashMap<Long, Integer> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = context.getSharedPreferences("AvtarImages", Context.MODE_PRIVATE);
        try {
            if (pSharedPref != null) {
                for (Map.Entry<String, ?> entry : pSharedPref.getAll().entrySet()) {
                    Integer temp = pSharedPref.getInt(entry.getKey(), -1);
                    outputMap.put(Long.valueOf(entry.getKey()), temp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;

    }

    public List<String> getSimData() {
        try {
            // With nothing stored the string is "". Gson returns null for empty input, which
            // becomes an empty list; malformed JSON throws, the exception is caught, and an empty
            // list is returned too.
            String json = sp.getString(SIM_DATA, "");
            Type type = new TypeToken<List<String>>() {
            }.getType();
            List<String> list = new Gson().fromJson(json, type);
            if (list != null)
                return list;
            else return new ArrayList<>();

        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    public void setSimData(List<String> simData) {
        // A null list is written as the JSON text "null", which getSimData later reads back as an
        // empty list.
        String json = new Gson().toJson(simData);

        editor.putString(SIM_DATA, json).commit();
    }

    public List<String> getMissedCallNotifications() {
        try {
            // Decodes the same way as getSimData: absent or unreadable data yields a new empty
            // list, so callers can add to the result.
            String json = sp.getString(MISSED_CALL_NOTIFICATION, "");
            Type type = new TypeToken<List<String>>() {
            }.getType();
            List<String> list = new Gson().fromJson(json, type);
            if (list != null)
                return list;
            else return new ArrayList<>();

        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * Reads the whole stored list, changes it, and writes it all back. isClearValue is unboxed, so
     * it must not be null. When it is true, simData is ignored and "[]" is stored; otherwise the
     * entry is appended with no duplicate check, e.g. ["a"] plus "a" becomes ["a","a"].
     */
    public void setMissedCallNotification(String simData, Boolean isClearValue) {
        List<String> list = getMissedCallNotifications();
        if (isClearValue) list.clear();
        else list.add(simData);
        String json = new Gson().toJson(list);
        editor.putString(MISSED_CALL_NOTIFICATION, json).commit();
    }

}
