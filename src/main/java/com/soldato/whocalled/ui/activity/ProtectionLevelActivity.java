/*
 * Offers three protection choices, and each one opens its matching next screen and finishes this
 * one. The no-protection choice also stores protection type "NO" and shows a notification before
 * moving on to ReadyToGoActivity. A static field holds the live instance from onCreate until
 * onDestroy so other screens can reach it.
 */
package com.soldato.whocalled.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.util.CommonFunctions;

public class ProtectionLevelActivity extends AppCompatActivity {
    public static ProtectionLevelActivity protectionLevelActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is assigned before the layout is set and cleared in onDestroy.
        protectionLevelActivity = this;
        setContentView(R.layout.activity_choose_protection_level);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.grey_400));
        }
        findViewById(R.id.rlActiveProtection).setOnClickListener(v -> {
            startActivity(new Intent(this, RightDecisionActivity.class));
            finish();
        });
        findViewById(R.id.rlPassiveProtection).setOnClickListener(v -> {
            startActivity(new Intent(this, ActionRequiredActivity.class));
            finish();
        });
        findViewById(R.id.rlNoProtection).setOnClickListener(v -> {
            // Only this branch writes the protection type here; the other two choices leave it for
            // their next screens.
            App.getInstance().getPreferenceSettings().setProtectionType("NO");
            CommonFunctions.showProtectionNotification(this, 1011);
            startActivity(new Intent(this, ReadyToGoActivity.class));
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        protectionLevelActivity = null;
    }
}
