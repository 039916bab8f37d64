/*
 * Lets the user write a message and posts it with the device's hardware id through the app's
 * shared request queue. Only a JSON reply whose status is "1" counts as sent: the screen then
 * toasts and closes. Any other status, an unreadable reply or a network error toasts a failure and
 * keeps the screen open, so the user can send again.
 */
package com.soldato.whocalled.ui.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.request.StringRequest;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Constants;
import com.soldato.whocalled.util.Utilities;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Sends the user's message to the app's makers and says whether it went.
 */
public class ContactUsActivity extends AppCompatActivity {
    private EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is shown in the toolbar_title view instead, so the action bar's own title is
        // blanked.
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.contact_us);
        toolbar.setNavigationIcon(R.drawable.ic_back_btn);
        toolbar.setNavigationOnClickListener(v -> finish());
        etMessage = findViewById(R.id.et_message);
        findViewById(R.id.btn_send).setOnClickListener(v -> send());
    }

    private void send() {
        // Trimming makes a message of only spaces count as empty.
        String message = etMessage.getText().toString().trim();
        if (message.isEmpty()) {
            CommonFunctions.displayToastMsg(this, getString(R.string.empty_message));
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, Constants.URL_CONTACT_US, response -> {
            try {
                // A reply with no status key throws here; the catch sends that case to the failure
                // toast below.
                if (new JSONObject(response).getString("status").equals("1")) {
                    CommonFunctions.displayToastMsg(this, getString(R.string.message_sent));
                    finish();
                    // Returning skips the failure toast that follows.
                    return;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
            CommonFunctions.displayToastMsg(this, getString(R.string.message_not_sent));
        }, error -> CommonFunctions.displayToastMsg(this, getString(R.string.message_not_sent))) {
            @Override
            protected Map<String, String> getParams() {
                // These go as the POST form body. The message was read when send was pressed, so
                // later edits are not included.
                Map<String, String> params = new HashMap<>();
                params.put("message", message);
                params.put("device_id", Utilities.getHardwareId());
                return params;
            }
        };
        App.getInstance().addToRequestQueue(request, "contact_us");
    }
}
