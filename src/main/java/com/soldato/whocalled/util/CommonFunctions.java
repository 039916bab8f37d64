/*
 * Gathers static helpers that other classes call directly; they share two static maps that live as
 * long as the process. Placeholder pictures look up a contact's colour first in
 * allPlaceHolderWithContactId, then in the preferences, and only then pick one at random, so one
 * contact id keeps one colour while the map holds it. Both kinds of notification go through
 * createChannel and openApp, so a tap on either opens IntroSecurityActivity. initializeGroups
 * fills countryGroups from libphonenumber's metadata and scans only until it has found at least
 * one group.
 */
package com.soldato.whocalled.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CCPCountryGroup;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.dialog.SimSelectionDialog;
import com.soldato.whocalled.entity.PlaceHolderData;
import com.soldato.whocalled.ui.activity.IntroSecurityActivity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Helpers shared by the screens and services: numbers and countries, placeholders, toasts,
 * notifications and placing a call on the chosen SIM.
 */
public class CommonFunctions {

    /**
     * The placeholder colour given to each contact id, saved by PreferenceSettings.saveHashMap.
     */
    public static HashMap<Long, PlaceHolderData> allPlaceHolderWithContactId = new HashMap<>();
    /**
     * For each calling code that several countries share, the group that tells them apart by area
     * code. Filled by initializeGroups.
     */
    public static Map<Integer, CCPCountryGroup> countryGroups = new HashMap<>();

    /**
     * The colours a new placeholder picks from, as ARGB ints; a colour saved in the preferences is
     * used instead when there is one.
     */
    private static final int[] PLACEHOLDER_COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA,
            0xFFFB8C00, 0xFF00897B, 0xFF6D4C41, 0xFF3949AB};
    private static final Random random = new Random();
    /**
     * Fixed channel ids, so each call of createChannel reuses the same channel rather than adding
     * another.
     */
    private static final String PROTECTION_CHANNEL = "protection";
    private static final String MISSED_CALL_CHANNEL = "missed_calls";

    /**
     * The country of the SIM, else of the network, else of the device locale, upper case.
     */
    public static String getCountryIso(Context context) {
        // A null context skips the telephony lookups and leaves the choice to
        // Utilities.getCountryIso.
        TelephonyManager manager = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // Each code is raised to upper case with the root locale, so the result does not
            // depend on the user's language.
            if (!TextUtils.isEmpty(manager.getSimCountryIso())) {
                return manager.getSimCountryIso().toUpperCase(Locale.ROOT);
            }
            if (!TextUtils.isEmpty(manager.getNetworkCountryIso())) {
                return manager.getNetworkCountryIso().toUpperCase(Locale.ROOT);
            }
        }
        return Utilities.getCountryIso(context);
    }

    public static Phonenumber.PhoneNumber parseContact(Context context, String number) {
        return Utilities.parseContact(context, number);
    }

    /**
     * Only the digits of a number: "+1 (555) 010-0123" gives "15550100123".
     */
    public static String replaceSpecialCharacterFromNumber(String number) {
        // Anything outside 0 to 9 is dropped, a leading plus too, so an empty result means the
        // text held no digits.
        return number.replaceAll("[^0-9]", "");
    }

    /**
     * The picture of a contact without a photo: the first letter of the name on a circle whose
     * colour, once picked for the contact id, stays the same.
     */
    public static Drawable getPlaceHolderConfig(Context context, String name, long id) {
        // The in-memory map wins; the preferences are read only on a miss, and the colour found or
        // picked is cached for the id so later calls skip both.
        PlaceHolderData data = allPlaceHolderWithContactId.get(id);
        if (data == null) {
            Integer saved = PreferenceSettings.loadHashMap(context).get(id);
            data = new PlaceHolderData(saved != null ? saved
                    : PLACEHOLDER_COLORS[random.nextInt(PLACEHOLDER_COLORS.length)]);
            allPlaceHolderWithContactId.put(id, data);
        }
        // An empty name, or one whose first non-blank character is not a letter (such as "42nd
        // street"), shows "#"; otherwise the first letter is upper-cased in the device locale, so
        // "anna" gives "A".
        String letter = TextUtils.isEmpty(name) || !Character.isLetter(name.trim().charAt(0))
                ? "#" : name.trim().substring(0, 1).toUpperCase(Locale.getDefault());
        return new LetterDrawable(letter, data.getLastColor());
    }

    /**
     * The community spam list comes as Base64 of its UTF-8 JSON text; null, or text that does not
     * decode, gives null.
     */
    public static String decrypt(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // Trim drops surrounding whitespace and line breaks before decoding, and the bytes are
            // read as UTF-8.
            return new String(Base64.decode(encoded.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void displayToastMsg(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Whether the user let the app's notification listener (NotificationBlocker) read
     * notifications.
     */
    public static boolean hasNotificationAccess(Context context) {
        // Android lists the packages whose notification listeners the user has enabled; access
        // counts as granted when the app's own package is among them.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /**
     * Posts, under the given id, the notification that tells which protection type is on; a tap
     * opens the app.
     */
    public static void showProtectionNotification(Context context, int id) {
        // Any value other than "ACTIVE" or "PASSIVE", in that exact case, shows the none text.
        String type = App.getInstance().getPreferenceSettings().getProtectionType();
        int text = type.equals("ACTIVE") ? R.string.protection_active
                : type.equals("PASSIVE") ? R.string.protection_passive : R.string.protection_none;
        // The channel is created before each post; creating one whose id already exists does not
        // add a second channel.
        createChannel(context, PROTECTION_CHANNEL, context.getString(R.string.protection_channel),
                NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PROTECTION_CHANNEL)
                .setSmallIcon(R.drawable.animate_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(text))
                .setOngoing(true)
                .setContentIntent(openApp(context));
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    public static void showMissedCallNotification(Context context, int id, String title, String text) {
        // The channel takes its user-visible name from this notification's title.
        createChannel(context, MISSED_CALL_CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MISSED_CALL_CHANNEL)
                .setSmallIcon(R.drawable.animate_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openApp(context));
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Calls the number at once, or, on a dual-SIM device, with the SIM the user picks.
     */
    public static void openSimSelectionDialog(Context context, String number, FragmentManager fragmentManager, Uri data) {
        // Without a ready second SIM the call goes out at once on SIM index 0 and no dialog is
        // shown.
        if (!Utilities.isDualSimReady()) {
            CallManager.call(context, number, 0, data);
            return;
        }
        // The dialog only picks the SIM slot, 0 or 1; number and data pass through to
        // CallManager.call unchanged.
        new SimSelectionDialog(context, new SimSelectionDialog.OverlayChangeListener() {
            @Override
            public void onSim1() {
                CallManager.call(context, number, 0, data);
            }

            @Override
            public void onSim2() {
                CallManager.call(context, number, 1, data);
            }
        }).show(fragmentManager, "SimSelectionDialog");
    }

    /**
     * Finds, for each calling code that several countries share, the three-digit area codes that
     * libphonenumber gives to a country other than the code's main one.
     */
    public static void initializeGroups() {
        // The map is filled only here, so a non-empty map means a scan has already found groups;
        // when a scan finds none the map stays empty and the next call scans again.
        if (!countryGroups.isEmpty()) {
            return;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (int code : util.getSupportedCallingCodes()) {
            List<String> regions = util.getRegionCodesForCountryCode(code);
            // Calling codes with a single region need no group, and without an example number no
            // probe can be built; both cases give an empty string and are skipped below.
            Phonenumber.PhoneNumber example = regions.size() < 2 ? null : util.getExampleNumber(regions.get(0));
            String national = example == null ? "" : String.valueOf(example.getNationalNumber());
            // The probe swaps out the first three digits, so at least five are needed to leave a
            // tail of two or more.
            if (national.length() < 5) {
                continue;
            }
            HashMap<String, String> areaCodes = new HashMap<>();
            // Each probe is the example number with its first three digits replaced: for an
            // example 2015550123 and area code 264 the probe is 2645550123, and libphonenumber
            // names the region whose patterns match it.
            for (int areaCode = 100; areaCode < 1000; areaCode++) {
                Phonenumber.PhoneNumber probe = new Phonenumber.PhoneNumber().setCountryCode(code)
                        .setNationalNumber(Long.parseLong(areaCode + national.substring(3)));
                String region = util.getRegionCodeForNumber(probe);
                if (region != null && !region.equals(regions.get(0))) {
                    // Several area codes of one region are joined with slashes in the order found:
                    // 264, then 268, gives "264/268".
                    areaCodes.merge(region, String.valueOf(areaCode), (a, b) -> a + "/" + b);
                }
            }
            if (!areaCodes.isEmpty()) {
                // The group keeps the main region and the area codes of every other region found.
                countryGroups.put(code, new CCPCountryGroup(regions.get(0), areaCodes));
            }
        }
    }

    private static PendingIntent openApp(Context context) {
        // NEW_TASK lets the activity start from a notification, which has no task of its own.
        Intent intent = new Intent(context, IntroSecurityActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both kinds of notification build the same intent with request code 0, so they share one
        // PendingIntent, which UPDATE_CURRENT refreshes.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void createChannel(Context context, String id, String name, int importance) {
        // Channels exist from Android 8 on; older versions ignore the channel id the builder is
        // given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class)
                    .createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    /**
     * A letter on a filled circle.
     */
    private static class LetterDrawable extends Drawable {
        private final String letter;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;

        LetterDrawable(String letter, int color) {
            this.letter = letter;
            this.color = color;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // The circle fills the shorter side, so a 96 by 120 box gets a radius of 48, centred
            // in it.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            paint.setColor(color);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
            paint.setColor(Color.WHITE);
            // The letter is as tall as the radius, so it scales with the drawable's bounds.
            paint.setTextSize(radius);
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyph is centred: with ascent -30 and descent 8 the baseline sits 11
            // pixels below the centre.
            canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            // 96 pixels each way when a view sizes itself from the drawable rather than setting
            // bounds of its own.
            return 96;
        }

        @Override
        public int getIntrinsicHeight() {
            return 96;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The corners outside the circle stay transparent, so the drawable is never opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
