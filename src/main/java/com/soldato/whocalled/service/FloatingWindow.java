/*
 * Shows the caller-ID overlay from a start intent carrying the phone number and an optional
 * SpamNumber. Each start replaces any window already up, and the close button stops the service,
 * whose onDestroy takes the window down. On Android O and later it runs in the foreground with a
 * low-importance notification. windowManager and window are shared by show and removeWindow and
 * are only set together.
 */
package com.soldato.whocalled.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.soldato.whocalled.R;
import com.soldato.whocalled.entity.SpamNumber;
import com.soldato.whocalled.util.Constants;

/**
 * The caller-ID window drawn over other apps while a call rings: the number and, when the
 * community knows it, its rating, company and number of reviews. Its close button removes it.
 */
public class FloatingWindow extends Service {
    private static final String CHANNEL = "caller_id";
    private WindowManager windowManager;
    private View window;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later the service runs in the foreground with its own notification.
        // createNotificationChannel accepts an id that already exists, so calling it on every
        // start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.caller_id_channel), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.animate_icon)
                    .setContentTitle(getString(R.string.caller_id_channel))
                    .build();
            startForeground(1013, notification);
        }
        // A null intent shows nothing new and leaves any current window in place.
        if (intent != null) {
            show(intent.getStringExtra(Alarm.EXTRA_PHONE_NUMBER), (SpamNumber) intent.getSerializableExtra("contact"));
        }
        // If the process is killed, the system does not recreate the service, so no overlay comes
        // back without a new start.
        return START_NOT_STICKY;
    }

    private void show(String phoneNumber, SpamNumber spamNumber) {
        // Removing first means a second start during one call replaces the overlay instead of
        // stacking a second one on top.
        removeWindow();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        window = LayoutInflater.from(this).inflate(R.layout.floating_window, null);
        ((TextView) window.findViewById(R.id.tv_number)).setText(phoneNumber);
        TextView rating = window.findViewById(R.id.tv_rating);
        TextView company = window.findViewById(R.id.tv_company);
        TextView reviews = window.findViewById(R.id.tv_reviews);
        // With no SpamNumber, or one with a count of 0, only the number is shown. A count of 4,
        // for example, also shows the rating, the company and the text for 4 reviews.
        if (spamNumber != null && spamNumber.getCount() > 0) {
            int rate = spamNumber.getRating();
            // The same rate picks both the text and the colour. Positive is tested first, then
            // negative, and anything else counts as neutral.
            rating.setText(Constants.isPositive(rate) ? R.string.rating_safe
                    : Constants.isNegative(rate) ? R.string.rating_spam : R.string.rating_neutral);
            rating.setTextColor(getResources().getColor(Constants.isPositive(rate) ? R.color.safe
                    : Constants.isNegative(rate) ? R.color.spam : R.color.neutral));
            company.setText(spamNumber.getCompanyName());
            company.setVisibility(spamNumber.getCompanyName() == null || spamNumber.getCompanyName().isEmpty() ? View.GONE : View.VISIBLE);
            // getQuantityString picks the plural form for the count and formats the count into it.
            reviews.setText(getResources().getQuantityString(R.plurals.review_count, spamNumber.getCount(), spamNumber.getCount()));
        } else {
            rating.setVisibility(View.GONE);
            company.setVisibility(View.GONE);
            reviews.setVisibility(View.GONE);
        }
        // stopSelf leads to onDestroy, which removes the window.
        window.findViewById(R.id.iv_close).setOnClickListener(v -> stopSelf());
        // The overlay spans the full width at its content's height, pinned to the top. It is not
        // focusable, so key input stays with the app below, and it also shows over the lock
        // screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(window, params);
    }

    private void removeWindow() {
        if (window != null) {
            windowManager.removeView(window);
            window = null;
        }
    }

    @Override
    public void onDestroy() {
        // Removing the window here keeps the overlay from outliving the service.
        removeWindow();
        super.onDestroy();
    }
}
