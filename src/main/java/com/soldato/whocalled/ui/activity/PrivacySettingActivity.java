/*
 * Shows the privacy screen in one of two modes, chosen by the boolean intent extra "isShow".
 * Without the extra, the screen is a step of the intro flow: its send button marks the intro as
 * shown and moves on to ProtectionLevelActivity. With it, the screen is a plain settings page with
 * a toolbar back arrow and a conditions link. In both modes a switch mirrors the stored send-data
 * preference, and each toggle saves the new value and posts it to the server through the app-wide
 * Volley queue. Each request shows a progress dialog, which is kept in shownDialog so onDestroy
 * can dismiss the last one shown.
 */
package com.soldato.whocalled.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class PrivacySettingActivity extends AppCompatActivity {
    /**
     * The progress dialog shown last, dismissed with the screen if the server has not answered.
     */
    private ProgressDialog shownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_setting);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // A missing intent or a missing extra counts as false, so the default is the intro-flow
        // mode.
        final boolean isShow = getIntent() != null && getIntent().getBooleanExtra("isShow", false);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isShow) {
                    // The intro screen is reached through a static field, and finishing it here
                    // takes it off the back stack, so back from the next screen does not return to
                    // it. The null check covers the field being unset.
                    if (IntroSecurityActivity.introSecurityActivity != null) {
                        IntroSecurityActivity.introSecurityActivity.finish();
                    }
                    // This writes through the app-wide preference object, while the switch below
                    // writes through a separate PreferenceSettings instance built on this
                    // activity.
                    App.getInstance().getPreferenceSettings().setIntroPageDisplayed(true);
                    Intent intent = new Intent(PrivacySettingActivity.this, ProtectionLevelActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        });
        TextView txt_title = findViewById(R.id.toolbar_title);
        // Intro mode hides the conditions link and shows the send button. Settings mode does the
        // reverse, sets a fixed title and installs the toolbar, so only settings mode gets the
        // back arrow.
        if (!isShow) {
            findViewById(R.id.txt_condition).setVisibility(View.GONE);
            findViewById(R.id.btnSend).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txt_condition).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSend).setVisibility(View.GONE);
            txt_title.setText("Privacy Settings");
            setToolBar();
        }

        final PreferenceSettings preferenceSettings = new PreferenceSettings(this);
        final SwitchCompat switchData = findViewById(R.id.switch_data);
        // The switch is set before its listener is attached, so this initial setChecked does not
        // fire onCheckedChanged and no request goes out when the screen opens.
        switchData.setChecked(preferenceSettings.getNeedSendData());
        switchData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferenceSettings.setNeedSendData(b);
                // Type is "1" when the switch is turned on and "2" when it is turned off. Where is
                // "2" from settings mode and "1" from the intro flow. For example, turning the
                // switch off in settings mode posts type 2 and where 2. The preference is saved
                // before the request starts, whatever its outcome.
                updateDataServer(b ? "1" : "2", isShow ? "2" : "1");
            }
        });
        TextView txt_legal = findViewById(R.id.txt_legal);
        txt_legal.setTextColor(getResources().getColor(R.color.condi_text));
        // The span runs from index 0 to the full length, so the whole label is underlined.
        SpannableString spanString = new SpannableString("legal notice & privacy policy");
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        txt_legal.setText(spanString);
        txt_legal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrivacySettingActivity.this, Termsactivity.class);
                // Termsactivity receives type 1 for this link and type 2 for the conditions link
                // below.
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });

        TextView txt_condition = findViewById(R.id.txt_condition);
        txt_condition.setTextColor(getResources().getColor(R.color.condi_text));
        SpannableString spanString2 = new SpannableString("conditions of use & terms of service");
        spanString2.setSpan(new UnderlineSpan(), 0, spanString2.length(), 0);
        txt_condition.setText(spanString2);
        txt_condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrivacySettingActivity.this, Termsactivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_us, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The help item is consumed with no action, so the event never reaches the superclass.
        if (id == R.id.action_help) {
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The action bar title is blanked so that only the layout's toolbar_title text shows. The
     * navigation listener finishes the screen directly.
     */
    private void setToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back_btn));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Posts the switch state, a fixed database version and the hardware id as form fields. The
     * response listener dismisses the dialog and shows a toast only when the JSON status is not
     * "1". A body that is not JSON, or has no status, lands in the catch and only prints a trace.
     * A network error is logged and closes the dialog.
     */
    private void updateDataServer(final String type, final String where) {
        final ProgressDialog pDialog = new ProgressDialog(PrivacySettingActivity.this);
        pDialog.setMessage("Loading...Please wait");
        pDialog.show();
        // Each call replaces shownDialog, so when two toggles overlap only the newer dialog is
        // tracked for onDestroy. The older dialog is still closed by its own callbacks.
        shownDialog = pDialog;
        // Post request to backend
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://api.service.example/Checkbox", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Timber.e("SetReview: Response->" + response.toString());
                if (pDialog.isShowing())
                    pDialog.dismiss();

                try {
                    pDialog.hide();
                    JSONObject respose = new JSONObject(response);
                    String status = respose.getString("status");
                    // The status is compared as a case-insensitive string, so "1" passes and any
                    // other value, such as "0", shows the toast.
                    if (!status.equalsIgnoreCase("1")) {
                        CommonFunctions.displayToastMsg(PrivacySettingActivity.this, "Error in API. Please try again.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.e("Error Response: " + error.getMessage());
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        }) {

            // Volley calls getParams when it builds the request body, so getHardwareId runs at
            // send time, not when updateDataServer is called.
            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                Map<String, String> params = new HashMap<>();
                params.put("type", type);
                params.put("where", where);
                params.put("database_version", "121");
                params.put("id_user", "");
                params.put("device_id", Utilities.getHardwareId());
                Timber.e("Posting params: " + params.toString());
                return params;
            }
        };

        // Adding request to request queue
        App.getInstance().addToRequestQueue(strReq, "CHECKBOX");
    }

    /**
     * Uses the same dialog and callback pattern as updateDataServer. It posts caller, type,
     * duration and country, plus the same fixed fields, to the Call endpoint under the queue tag
     * "Call".
     */
    private void sendCallDetail(final String caller, final String type, final String duration_second, final String country) {
        final ProgressDialog pDialog = new ProgressDialog(PrivacySettingActivity.this);
        pDialog.setMessage("Loading...Please wait");
        pDialog.show();
        shownDialog = pDialog;
        // Post request to backend
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://api.service.example/Call", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Timber.e("SetReview: Response->" + response.toString());
                if (pDialog.isShowing())
                    pDialog.dismiss();

                try {
                    pDialog.hide();
                    JSONObject respose = new JSONObject(response);
                    String status = respose.getString("status");
                    if (!status.equalsIgnoreCase("1")) {
                        CommonFunctions.displayToastMsg(PrivacySettingActivity.this, "Error in API. Please try again.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.e("Error Response: " + error.getMessage());
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                Map<String, String> params = new HashMap<>();
                params.put("caller", caller);
                params.put("type", type);
                params.put("duration_second", duration_second);
                params.put("country", country);
                params.put("database_version", "121");
                params.put("id_user", "");
                params.put("device_id", Utilities.getHardwareId());
                Timber.e("Posting params: " + params.toString());
                return params;
            }
        };

        // Adding request to request queue
        App.getInstance().addToRequestQueue(strReq, "Call");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a screen that was closed before any toggle started a request.
        if (shownDialog != null)
            shownDialog.dismiss();
    }
}
