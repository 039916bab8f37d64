package com.soldato.whocalled.service;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.soldato.whocalled.util.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes other apps' notifications about a call from a number that this app blocks, such as the
 * phone app's missed-call notice for a call that was turned away.
 */
public class NotificationBlocker extends NotificationListenerService {
    private static final Pattern NUMBER = Pattern.compile("\\+?[0-9][0-9 ()\\-]{4,}[0-9]");

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if (sbn.getPackageName().equals(getPackageName())
                || !(Notification.CATEGORY_CALL.equals(notification.category)
                || Notification.CATEGORY_MISSED_CALL.equals(notification.category))) {
            return;
        }
        Matcher matcher = NUMBER.matcher(notification.extras.getCharSequence(Notification.EXTRA_TITLE, "")
                + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT, ""));
        while (matcher.find()) {
            if (Utilities.isBlocked(this, matcher.group(), "incoming")) {
                cancelNotification(sbn.getKey());
                return;
            }
        }
    }
}
