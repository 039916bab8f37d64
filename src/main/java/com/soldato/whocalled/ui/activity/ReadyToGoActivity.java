package com.soldato.whocalled.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soldato.whocalled.App;
import com.soldato.whocalled.R;

/**
 * The end of the setup: it records that the protection was set up, so the next launch goes
 * straight to the main screen, and its button opens that screen.
 */
public class ReadyToGoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ready_to_go);
        App.getInstance().getPreferenceSettings().setProtectionPageDisplayed(true);
        findViewById(R.id.btnGetStarted).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
